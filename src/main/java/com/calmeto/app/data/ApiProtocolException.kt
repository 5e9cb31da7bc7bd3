/*
 * Signals an unusable server response with a fixed Russian user-facing message.
 */
package com.calmeto.app.data

import java.io.IOException

class ApiProtocolException :
    IOException("Сервер вернул некорректный ответ.")
