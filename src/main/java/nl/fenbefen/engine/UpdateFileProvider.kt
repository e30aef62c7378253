package nl.fenbefen.engine

import androidx.core.content.FileProvider

/** Eigen FileProvider-subklasse voor updatebestanden. */
class UpdateFileProvider : FileProvider()
