/*
 * Holds one chat row: the question, the original answer and its translation, and a flag that makes
 * the adapter show the translation.
 */
package edu.zenveza.learningmachineandroidapp.voice

data class VoiceDialogBean(
    var id: String = "",
    var createDate: String = "",
    var updateDate: String = "",
    var userId: String = "",
    var userQuestion: String = "",
    var originalAnswerText: String = "",
    var answerTranslatedText: String = "",
    val status: Int = 0,
    var isNeedTranslate: Boolean = false,
)
