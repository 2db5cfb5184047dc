/*
 * Detects a fixed sequence of key codes pressed in order and fires a callback when the last one
 * arrives. A matcher keeps the keys still expected in progress and refills it from sequence when
 * an attempt starts. Each correct press removes one key from the front.
 */
package app.update;

import android.view.KeyEvent;

import java.util.ArrayList;

public abstract class KeySequence {
    public static KeySequenceMatcher newMatcher(ArrayList<Integer> keys, SequenceCallback callback) {
        return new KeySequenceMatcher(keys,callback);
    }
   public static class KeySequenceMatcher {
        public ArrayList<Integer> sequence =new ArrayList<>();
        public ArrayList<Integer> progress = new ArrayList<>();
        public SequenceCallback callback;

        public KeySequenceMatcher(ArrayList<Integer> sequence, SequenceCallback callback) {
            this.sequence = sequence;
            this.callback = callback;
        }

        public boolean handleKey(int keyCode, KeyEvent event) {
            // An empty sequence never matches, and progress is never filled.
            if (sequence.size() == 0) return false;

            // Progress is empty at first use, after a mismatch and after a full match. In each
            // case the next key starts a fresh copy of the sequence.
            if (progress.isEmpty()) {
                progress = new ArrayList<>(sequence);
            }

            if (progress.size() > 0 && progress.get(0) == keyCode) {
                progress.remove(0);  // 成功匹配，移除当前按键
                if (progress.isEmpty()) {
                    if (callback != null) {
                        callback.onSequenceMatched();  // 检测到完全匹配时回调
                    }
                    // Only the key that completes the sequence returns true; partial progress
                    // returns false.
                    return true;
                }
            } else {
                // The mismatched key is not retried as a first key. With sequence [A,B], the
                // presses A, A, B fail: the second A resets progress, and B then mismatches the
                // fresh [A,B].
                progress = new ArrayList<>(); // 不匹配时重置进度
            }
            return false;
        }
    }

    public interface SequenceCallback {
        void onSequenceMatched();  // 当序列完全匹配时触发的回调
    }
}
