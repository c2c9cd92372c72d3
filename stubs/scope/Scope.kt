// Replacement for the scope types: they are kotlin.coroutines' context, element, key and empty
// context.
package scope

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

typealias ScopeContext = CoroutineContext
typealias ScopeElement = CoroutineContext.Element
typealias ScopeKey = CoroutineContext.Key<*>

object EmptyScopeContext {
    val instance: ScopeContext = EmptyCoroutineContext
}
