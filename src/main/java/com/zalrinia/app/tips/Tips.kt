package com.zalrinia.app.tips

import android.content.Context
import kotlin.jvm.Volatile
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Point d'entrée processus : branche le billing au modèle de la jar. */
object Tips {
    /**
     * Volatile lets calls that skip the lock see a fully built model.
     */
    @Volatile
    private var jar: TipJarModel? = null
    private val scope = MainScope()

    internal fun model(context: Context): TipJarModel = jar
        ?: synchronized(this) {
            jar ?: run {
                // Le callback de PlayTips a besoin du modèle, créé juste après.
                lateinit var made: TipJarModel
                val play = PlayTips(context) { answer, purchases ->
                    scope.launch { made.onUpdate(answer, purchases) }
                }
                TipJarModel(play).also {
                    // Assigned before the callback's coroutines touch it, since the callback reads
                    // made lazily.
                    made = it
                    jar = it
                }
            }
        }

    /** Branche la jar et lance le balayage. */
    fun start(context: Context) {
        val m = model(context)
        scope.launch { m.sweep() }
    }
}
