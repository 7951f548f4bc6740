package com.brivenor.eso;

import java.util.HashMap;
import java.util.List;

/**
 * Reached as Helpers.Companion.sectionsHelper(...), the way Java reaches a Kotlin companion object.
 */
public class Helpers {

    public static final Companion Companion = new Companion();

    public static final class Companion {

        /**
         * Maps each index of sections_old (the fixed index bar labels) to the index in sections
         * (the initials found, in list order) of the same letter or, when that letter is missing,
         * of the last label before it that was found; 0 before any. For example, with sections
         * [B, D] and labels [A, B, C, D, E]: 0, 0, 0, 1, 1.
         */
        public HashMap<Integer, Integer> sectionsHelper(List<String> sections, List<String> sections_old) {
            HashMap<Integer, Integer> translator = new HashMap<Integer, Integer>();
            int found = 0;
            for (int i = 0; i < sections_old.size(); i++) {
                int index = sections.indexOf(sections_old.get(i));
                if (index >= 0) {
                    found = index;
                }
                translator.put(i, found);
            }
            return translator;
        }
    }
}
