/*
 * Builds an integer-to-integer map from a text asset in which each line holds two decimal numbers
 * separated by a tab. The whole file is read in one static call, and each failure is logged rather
 * than thrown, so callers always get a map, which may be partial or empty.
 */
package com.ixlevia.pipcamera.helpers.text;

import android.content.Context;

import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.pipcamera.core.App;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class TableLoader {
    public static Hashtable<Integer, Integer> loadTable(String file) {
        Context context = App.getInstance().getBaseContext();
        Hashtable<Integer, Integer> mappingTable = new Hashtable<Integer, Integer>();
        BufferedReader in = null;
        try {
			in = new BufferedReader(new InputStreamReader(context.getAssets()
					.open(file)));
            String line;
            while (true) {
                // Reading stops at end of stream, and a read error lands in the outer catch,
                // keeping the pairs parsed so far.
                if ((line = in.readLine()) == null)  break;

                if (!line.isEmpty()) {
                    try {
                        int pos = line.indexOf('\t');

                        // A line without a tab, or one starting with a tab (pos 0), is skipped
                        // silently.
                        if (pos > 0) {
                            String codeStr = line.substring(0, pos);
                            // Everything after the first tab is parsed, so "65\t3" maps 65 to 3,
                            // while "65\t3\t7" or " 65\t3" fails parseInt and is only logged.
                            String indexStr = line.substring(pos + 1);
                            // A key repeated on a later line overwrites the earlier value.
                            mappingTable.put(Integer.parseInt(codeStr), Integer.parseInt(indexStr));
                        }
                    } catch (NumberFormatException e) {
                        System.err.println("::::Couldn't parse to int: " + line);
                    }
                }
            }
        } catch (Exception e) {
            // A missing asset also ends up here, and an empty map is returned.
            System.out.println("::::Error: " + e);
        } finally {
            FileIOTools.close(in);
        }
		
		return mappingTable;
	}
}
