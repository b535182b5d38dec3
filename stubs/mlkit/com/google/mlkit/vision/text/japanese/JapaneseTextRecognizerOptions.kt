// Stand-in for ML Kit's Japanese options: tesseract reads them as jpn (see TextRecognition.kt).
package com.google.mlkit.vision.text.japanese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class JapaneseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val language = "jpn"

    class Builder {
        fun build() = JapaneseTextRecognizerOptions()
    }
}
