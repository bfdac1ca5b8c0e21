/*
 * Declares the SQLApi class, which has no fields, methods or constructors.
 */
package com.zenriza.xsl.sql;

public class SQLApi {
}
