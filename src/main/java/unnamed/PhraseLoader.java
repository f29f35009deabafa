package unnamed;

import com.jblend.media.smaf.phrase.Phrase;

import java.io.ByteArrayOutputStream;

public final class PhraseLoader {
   public Phrase phrase;

   static {
      // Runs once when the class is first loaded.
      new ByteArrayOutputStream(8192);
   }

   /**
    * Any failure loading the named phrase propagates to the caller.
    */
   public PhraseLoader(String name) throws Throwable {
      this.phrase = new Phrase(name);
   }

}
