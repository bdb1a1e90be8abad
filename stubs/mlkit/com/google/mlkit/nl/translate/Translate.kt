// STAND-IN for ML Kit's on-device translation (com.google.mlkit:translate), which no registry
// here serves: only the members CaptionsBridge calls. The real ML Kit common runs underneath:
// models are fetched by downloadModelIfNeeded into the app's files, and listed and deleted
// through the real RemoteModelManager, which finds this module's RemoteModelManagerInterface
// through TranslateRegistrar (registered in AndroidManifest.xml). Translation itself is a
// plain stand-in, not a translation: it tags the text with its language pair.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.inject.Provider
import com.google.mlkit.common.MlKitException
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.common.sdkinternal.ModelType
import com.google.mlkit.common.sdkinternal.model.RemoteModelManagerInterface
import java.io.Closeable
import java.io.File

object TranslateLanguage {
  const val ENGLISH = "en"
  private val LANGUAGES = ("af ar be bg bn ca cs cy da de el en eo es et fa fi fr ga gl gu he hi " +
    "hr ht hu id is it ja ka kn ko lt lv mk mr ms mt nl no pl pt ro ru sk sl sq sv sw ta te th " +
    "tl tr uk ur vi zh").split(" ").toSet()

  /** The language for a tag, or null when there is no model for it. */
  @JvmStatic
  fun fromLanguageTag(tag: String): String? = tag.takeIf { it in LANGUAGES }
}

class TranslateRemoteModel internal constructor(val language: String) :
  RemoteModel(language, null, ModelType.TRANSLATE)

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
  class Builder {
    private var source = TranslateLanguage.ENGLISH
    private var target = TranslateLanguage.ENGLISH
    fun setSourceLanguage(language: String) = apply { source = language }
    fun setTargetLanguage(language: String) = apply { target = language }
    fun build() = TranslatorOptions(source, target)
  }
}

object Translation {
  @JvmStatic
  fun getClient(options: TranslatorOptions) = Translator(options)
}

class Translator internal constructor(private val options: TranslatorOptions) : Closeable {
  private val languages get() = listOf(options.sourceLanguage, options.targetLanguage)

  fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> {
    val manager = RemoteModelManager.getInstance()
    return Tasks.whenAll(languages.map { manager.download(TranslateRemoteModel(it), conditions) })
  }

  fun translate(text: String): Task<String> {
    val missing = languages.firstOrNull { !TranslateModels.has(it) }
      ?: return Tasks.forResult("[${options.sourceLanguage}>${options.targetLanguage}] $text")
    return Tasks.forException(MlKitException("model for $missing not downloaded", MlKitException.NOT_FOUND))
  }

  override fun close() {}
}

/** Downloaded models: one file each in the app's no-backup files. English is built in. */
internal object TranslateModels : RemoteModelManagerInterface<TranslateRemoteModel> {
  private val dir: File
    get() = File(MlKitContext.getInstance().applicationContext.noBackupFilesDir, "translate_models")
      .apply { mkdirs() }

  private fun file(language: String) = File(dir, language)

  fun has(language: String) = language == TranslateLanguage.ENGLISH || file(language).exists()

  override fun download(model: TranslateRemoteModel, conditions: DownloadConditions): Task<Void> {
    file(model.language).writeText(model.language)
    return Tasks.forResult(null)
  }

  override fun deleteDownloadedModel(model: TranslateRemoteModel): Task<Void> {
    file(model.language).delete()
    return Tasks.forResult(null)
  }

  override fun getDownloadedModels(): Task<Set<TranslateRemoteModel>> = Tasks.forResult(
    dir.list()!!.map { TranslateRemoteModel(it) }.toSet()
  )

  override fun isModelDownloaded(model: TranslateRemoteModel): Task<Boolean> =
    Tasks.forResult(has(model.language))
}

/** Hands TranslateModels to ML Kit's RemoteModelManager. */
class TranslateRegistrar : ComponentRegistrar {
  override fun getComponents(): List<Component<*>> = listOf(
    Component.intoSet(
      RemoteModelManager.RemoteModelManagerRegistration(
        TranslateRemoteModel::class.java,
        Provider { TranslateModels }
      ),
      RemoteModelManager.RemoteModelManagerRegistration::class.java
    )
  )
}
