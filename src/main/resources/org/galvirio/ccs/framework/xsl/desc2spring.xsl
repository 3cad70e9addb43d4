<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a subsystem description <subsystem name="N"> into a Spring beans document: a "context"
     bean named N, then one bean per <module> or <bean>, with their <property> elements. -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://www.springframework.org/schema/beans"
    xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">

    <xsl:output method="xml" indent="yes"/>

    <xsl:template match="/subsystem">
        <beans xsi:schemaLocation="http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd">
            <bean id="context" class="org.galvirio.ccs.framework.Context">
                <property name="subsystemName" value="{@name}"/>
            </bean>
            <xsl:apply-templates select="module|bean"/>
        </beans>
    </xsl:template>

    <xsl:template match="module|bean">
        <bean id="{@name}" class="{@class}">
            <xsl:if test="@init">
                <xsl:attribute name="init-method"><xsl:value-of select="@init"/></xsl:attribute>
            </xsl:if>
            <xsl:apply-templates select="property"/>
        </bean>
    </xsl:template>

    <xsl:template match="property">
        <property>
            <xsl:copy-of select="@name|@value|@ref"/>
        </property>
    </xsl:template>

</xsl:stylesheet>
