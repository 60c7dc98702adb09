/*
 * Request-type codes that ResponseParser switches on to choose how a successful body is read.
 */
package com.zentebex.dignosis.network;

public final class ResultType {

	public static final int TYPE_MESSAGE = 0;

	public static final int TYPE_CONFIG = 1;
}
