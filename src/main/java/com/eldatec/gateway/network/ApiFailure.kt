/*
 * Exception carrying the HTTP status and error code of a failed request.
 */
package com.eldatec.gateway.network

class ApiFailure(val http: Int, val code: String) : Exception("Gateway API request failed")
