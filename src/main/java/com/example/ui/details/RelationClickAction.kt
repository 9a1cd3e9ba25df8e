/*
 * Adapts a relation into a no-argument click handler that passes the relation's id to the
 * callback.
 */
package com.example.ui.details

import com.example.data.model.AnimeRelation

class RelationClickAction(private val onRelatedAnimeClick: (String) -> Unit, private val rel: AnimeRelation) : () -> Unit {
    override fun invoke() {
        onRelatedAnimeClick(rel.id)
    }
}
