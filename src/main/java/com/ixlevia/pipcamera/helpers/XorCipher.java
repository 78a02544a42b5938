/*
 * Holds a repeating XOR key built from a pack id and applies it in place to byte ranges.
 * keyPosition carries over between decrypt calls, so one instance must receive a pack's bytes in
 * stream order from the start.
 */
package com.ixlevia.pipcamera.helpers;

import com.ixlevia.photostudio.utils.packs.PackItem;

public class XorCipher implements PackItem {
    private byte[] key;
    private int keyPosition;

    public XorCipher(int id) {
        // Fixed text with the id inserted, so each id yields a different key; getBytes uses the
        // platform default charset.
        String salt = "com.ixlevia.photostudio.packagebuilder.utils" + id + "com.ixlevia.photostudio.packagebuilder.utils" +
                254 +
                "22F31861EECA97EE4C301AEF1B71DF66C4395F9652CE5C5B6776F55A38FC3B5ED70AE7B49A485B29CE5BAFEDD7110CCE72973914644316DE300FBFB35FE95AD637E386B0DFD86670D20C5DE4CBFA0CC38F98052E52DCB370759A64A9D04CD15E93E617297CF0A15F1A87EE1D0F3FACCE4F1FD327B3B8D840D9CD1DDD274E253C7FB364013F13CCA2437FCE5288294919CB4891190B064E42A1021D47BE8DE0A019995738D66073C9949D1CD4837F7317EDC05A3A2FBE52D3CCB8342344E58EE126834C14E0011AAE501D8BF46C7784938B758E8DA9F1EAE316F3F2EFEA98B9E379862A882EC8F6887AC003D96D1012A6BB90B5B1B6FAAA458B3F666C93C29CB81DA075D76BB9C4647ED0AABFC75A87875C337FD28882E66F8EAE3733783A8F02DED724F44BC3FF4CC99BF6D5CB8C24A2A26977FFA779ADBCD26CC5429AA6A4364425697804C1C1EE7D006A9A79B3F0B6EBD7D906FB543325B713726B33E8CF1C85A1C01F9C264C485F490E1D15B4A7007750E77846B053A33CD2062" +
                255;
        key = salt.getBytes();
    }

    // XORs the range with the key, continuing where the previous call stopped
    @Override
    public void decrypt(byte[] buffer, int start, int count) {
        // Running the same key at the same positions again restores the bytes, since XOR undoes
        // itself. With keyPosition two short of key.length, a four-byte range uses the last two
        // key bytes, then wraps and uses bytes 0 and 1.
        for (int i = start; i < start + count; i++) {
            buffer[i] = (byte) (buffer[i] ^ key[keyPosition]);
            keyPosition++;
            if (keyPosition == key.length) {
                keyPosition = 0;
            }
        }
    }

}
