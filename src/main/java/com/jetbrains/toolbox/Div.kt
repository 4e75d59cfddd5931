package com.jetbrains.toolbox

import java.io.File

/** `dir / "name"` is the file `name` in `dir`. */
operator fun File.div(child: String): File = File(this, child)
