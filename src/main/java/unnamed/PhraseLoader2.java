package unnamed;

import com.jblend.media.smaf.phrase.AudioPhrase;

public final class PhraseLoader2 {

	public AudioPhrase phrase;

	/**
	 * Any failure loading the phrase at path propagates from here.
	 */
	public PhraseLoader2(String path) throws Throwable {
		this.phrase = new AudioPhrase(path);
	}
}
