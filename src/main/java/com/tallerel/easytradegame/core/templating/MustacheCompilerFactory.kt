/*
 * Builds the Mustache template compiler so that missing values render as empty text and output is
 * never HTML-escaped.
 */
package com.tallerel.easytradegame.core.templating

import com.samskivert.mustache.Mustache

fun createMustacheCompiler(): Mustache.Compiler {
    return Mustache.compiler().defaultValue("").escapeHTML(false)
}
