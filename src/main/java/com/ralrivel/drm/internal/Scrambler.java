/*
 * Caps a time value and derives an int from an id. Seeding Random with the id means the same id
 * always gives the same output. The result packs a two-sum checksum with seeded random bits.
 */
package com.ralrivel.drm.internal;

import java.util.Random;

public final class Scrambler {

   /**
    * Clamp the time to 50000000.
    */
   public static long clamp(long time){
      if (time > 50000000) time = 50000000;
      return time;
   }

   public static int scramble(int id) throws Exception {
      Random r = new Random();
      r.setSeed(id);
      int rand = r.nextInt(62);
      // Rounds down to a multiple of five, then adds one, so 17 becomes 16. The result stays
      // within 1..61 and fits the six bits at 0x3f00.
      int reserved = rand - rand % 5 + 1;
      // Fletcher-style checksum over the id bytes, the reserved value and the version
      int sum1 = 0;
      int sum2 = 0;
      sum1 = (sum1 + ((0xff00 & id) >>> 8)) % 255;
      sum2 = (sum2 + sum1) % 255;
      sum1 = (sum1 + ((0xff0000 & id) >>> 16)) % 255;
      sum2 = (sum2 + sum1) % 255;
      sum1 = (sum1 + (0xff & id)) % 255;
      sum2 = (sum2 + sum1) % 255;
      sum1 = (sum1 + ((0xff000000 & id) >>> 24)) % 255;
      sum2 = (sum2 + sum1) % 255;
      sum1 = (sum1 + (reserved & 0xff)) % 255;
      sum2 = (sum2 + sum1) % 255;
      int sVersion = 123;
      sum1 = (sum1 + sVersion) % 255;
      sum2 = (sum2 + sum1) % 255;
      return r.nextInt() & 0xffc000 | sum1 << 24 & ~0x00ffffff
            | reserved << 8 & 0x3f00 | sum2 & 0xff;
   }

}
