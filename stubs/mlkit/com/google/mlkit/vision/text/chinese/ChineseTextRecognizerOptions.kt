// Stand-in for ML Kit's Chinese options: tesseract reads them as chi_sim (see TextRecognition.kt).
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val language = "chi_sim"

    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
