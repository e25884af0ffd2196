/*
 * Stand-in for the history API's page type, part of the signed HTTP client library that is not to
 * be had here (see README).
 */
package com.valdanix.dto;

import java.util.List;

import lombok.Data;

@Data
public class QueryResult<T> {
    private List<T> items;
}
