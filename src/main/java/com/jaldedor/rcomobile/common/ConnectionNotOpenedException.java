package com.jaldedor.rcomobile.common;

/**
 * Thrown when the database is asked for before a connection to it has been opened.
 */
public class ConnectionNotOpenedException extends Exception {
}
