<?xml version="1.0" encoding="UTF-8"?>
<!--
  Crosswalk QUAVENO_PUBLICATIONS_NATIVE_BASIC (DSpace's XSLTIngestionCrosswalk): a publication record
  of the publications system to DSpace's DIM. It is given a publication entry or one pubs:record
  element, and takes the fields of the first pubs:record at or below it.
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:pubs="http://quaveno.co.uk/publications/atom"
                xmlns:dim="http://www.dspace.org/xmlns/dspace/dim"
                exclude-result-prefixes="pubs">

    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

    <xsl:template match="/">
        <dim:dim>
            <xsl:apply-templates select="(//pubs:record)[1]/pubs:field[normalize-space(.) != '']"/>
        </dim:dim>
    </xsl:template>

    <xsl:template match="pubs:field[@name = 'title']">
        <dim:field mdschema="dc" element="title"><xsl:value-of select="normalize-space(.)"/></dim:field>
    </xsl:template>

    <xsl:template match="pubs:field[@name = 'author']">
        <dim:field mdschema="dc" element="contributor" qualifier="author"><xsl:value-of select="normalize-space(.)"/></dim:field>
    </xsl:template>

    <xsl:template match="pubs:field[@name = 'publication-date']">
        <dim:field mdschema="dc" element="date" qualifier="issued"><xsl:value-of select="normalize-space(.)"/></dim:field>
    </xsl:template>

    <xsl:template match="pubs:field[@name = 'doi']">
        <dim:field mdschema="dc" element="identifier" qualifier="doi"><xsl:value-of select="normalize-space(.)"/></dim:field>
    </xsl:template>

    <xsl:template match="pubs:field[@name = 'abstract']">
        <dim:field mdschema="dc" element="description" qualifier="abstract"><xsl:value-of select="normalize-space(.)"/></dim:field>
    </xsl:template>

    <!-- other fields are not written -->
    <xsl:template match="pubs:field"/>

</xsl:stylesheet>
