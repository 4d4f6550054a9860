/*
 * Three outcomes a permission check can report, visible only inside this package.
 */
package com.obsalia.gamecommunity.chat.manager;

enum Permissions {GRANTED, DENIED, NOT_FOUND}
