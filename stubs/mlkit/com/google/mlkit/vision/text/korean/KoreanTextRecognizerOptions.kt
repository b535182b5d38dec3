// Stand-in for ML Kit's Korean options: tesseract reads them as kor (see TextRecognition.kt).
package com.google.mlkit.vision.text.korean

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class KoreanTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val language = "kor"

    class Builder {
        fun build() = KoreanTextRecognizerOptions()
    }
}
