/*
 * Describes one menu entry, with its icon resource, its title and any nested entries.
 */
package com.example.sekolahbaru.model

data class MenuItem(
    val id: Int,
    val icon: Int,
    val title: String,
    val isHeader: Boolean = false,
    val subItems: List<MenuItem> = emptyList()
)
