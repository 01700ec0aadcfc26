// Stand-in for Koin 1.0's Scope (Koin 1.x is not served here): a type only; callers always pass null.
package org.koin.core.scope

class Scope
