/*
 * Stand-in for the signed HTTP client library that is not to be had here (see README): the scheme
 * a client sends with.
 */
package com.valdanix.tool.httpclient;

public enum Protocol {
    HTTP
}
