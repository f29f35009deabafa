/*
 * Holds one SMAF AudioPhrase, built from the given path, in a public field.
 */
package unnamed;

import com.jblend.media.smaf.phrase.AudioPhrase;

public final class AudioPhraseLoader {

	public AudioPhrase phrase;

	public AudioPhraseLoader(String path) throws Throwable {
		this.phrase = new AudioPhrase(path);
	}
}
