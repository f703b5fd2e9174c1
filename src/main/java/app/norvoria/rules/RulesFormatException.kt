package app.norvoria.rules

/** Un documento de reglas con un formato que el motor no entiende. */
class RulesFormatException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
