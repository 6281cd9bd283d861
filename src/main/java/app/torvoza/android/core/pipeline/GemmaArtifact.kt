package app.torvoza.android.core.pipeline

/**
 * The pinned on-device model artifact: Gemma 4 E2B (`litert-community/gemma-4-E2B-it-litert-lm`,
 * .litertlm), identified by revision, expected size and SHA-256.
 */
object GemmaArtifact {
    /** Pinned upstream commit of the model repository. */
    const val REVISION = "b3ca0d2f076785a8f4b2219ddbd2bdb99954eae1"

    /** File name of the artifact. */
    const val NAME = "gemma-4-E2B-it.litertlm"

    /**
     * The URL names the revision, not a branch, so the file matches BYTES and SHA256. Change all
     * three together.
     */
    const val URL =
        "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/$REVISION/$NAME"

    /** Expected size in bytes. */
    const val BYTES = 2_588_147_712L

    /** Lowercase hex SHA-256 of the artifact. */
    const val SHA256 = "181938105e0eefd105961417e8da75903eacda102c4fce9ce90f50b97139a63c"
}
