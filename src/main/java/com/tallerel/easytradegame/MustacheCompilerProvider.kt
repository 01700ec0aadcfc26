/*
 * Matches Koin's definition signature and delegates to createMustacheCompiler, returning its
 * Mustache.Compiler; the ParameterList that Koin passes is not used.
 */
package com.tallerel.easytradegame

import com.tallerel.easytradegame.core.templating.createMustacheCompiler
import com.samskivert.mustache.Mustache
import org.koin.core.parameter.ParameterList

internal object MustacheCompilerProvider : Function1<ParameterList, Mustache.Compiler> {
    override fun invoke(params: ParameterList): Mustache.Compiler {
        return createMustacheCompiler()
    }
}
