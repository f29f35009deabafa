/*
 * Loads a SMAF Phrase by name; construction errors reach the caller.
 */
package unnamed;

import com.jblend.media.smaf.phrase.Phrase;

public final class PhraseLoader {
   public Phrase phrase;

   public PhraseLoader(String name) throws Throwable {
      this.phrase = new Phrase(name);
   }

}
