/*
 * Holds the status, exception and message of a server error body, and parses a raw ResponseBody
 * into this type with the converter registered on the given Retrofit instance.
 */
package com.braroto.tovinapp.restapi

import java.io.IOException

import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit

data class ErrorResponse(
    var status: Int = 0,
    var exception: String = "",
    var message: String = ""
) {
    companion object {
        @Throws(IOException::class)
        fun convert(retrofit: Retrofit, body: ResponseBody): ErrorResponse {
            // An empty annotation array takes the first registered factory that accepts
            // ErrorResponse.
            val converter: Converter<ResponseBody, ErrorResponse> = retrofit.responseBodyConverter(ErrorResponse::class.java, arrayOf())
            return converter.convert(body)
        }
    }
}
