/*
 * Command-line tool that applies an XSLT stylesheet to an XML file and prints the result to
 * standard output. The first argument is the input path. An optional second argument names a
 * classpath stylesheet resource that replaces the built-in default.
 */
package org.galvirio.ccs.framework.test;

import java.io.InputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class Xsl {

   public static void main(String[] args) throws TransformerException {
      // With no arguments at all, this index throws ArrayIndexOutOfBoundsException.
      String inputFile = args[0];
      String xslFile = "/org/galvirio/ccs/framework/xsl/desc2spring.xsl";
      if (args.length > 1) xslFile = args[1];

      TransformerFactory tFactory = TransformerFactory.newInstance();
      // class loader resource names have no leading slash
      String resourceName = xslFile.startsWith("/") ? xslFile.substring(1) : xslFile;
      InputStream xsl2spring = ClassLoader.getSystemClassLoader().getResourceAsStream(resourceName);
      Transformer transformer = tFactory.newTransformer(new StreamSource(xsl2spring));
      transformer.transform(new StreamSource(inputFile), new StreamResult(System.out));
   }
}
