/*
 * Enumerates the two data formats, XML and JSON, that callers can pick between.
 */
package com.briletor.dt.service.data;

public enum DataType {
	XML, JSON;
}
