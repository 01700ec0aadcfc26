/*
 * Wraps a nullable Error, so a body may carry no error details.
 */
package com.tallerel.easytradegame.data.models.responses.rest

data class ErrorResponse(
        val error: Error?
) {
    data class Error(
            val errorMessage: String, // Описание ошибки
            val errorType: Int,
            val errorCode: Int?,
            val errorTicketId: String?
            
    ) {
        /**
         * Known errorCode values; errorCode itself is nullable, so an error may carry none of
         * these.
         */
        companion object {
            const val CODE_SESSION_EXPIRED = 40102
            const val CODE_DEAL_TO_CLOSE_NOT_FOUND = 40045
            const val CODE_DEAL_ALREADY_OPENED = 40046
            const val CODE_OFFLINE_ACCESS_NOT_AUTHORIZED = 40110
            
        }
    }
}
