/*
 * Names the two Settings pages a DeveloperOptionsProfile can begin its walk from.
 */
package com.beldaza.phone.setup

/**
 * Where the walk to Developer options starts: the "About phone" page, where the version
 * entry is tapped ([AboutPhone]), or the Developer options page itself ([DeveloperOptions]).
 */
enum class DeveloperOptionsStart {
    AboutPhone,
    DeveloperOptions,
}
