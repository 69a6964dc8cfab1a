import java.util.Arrays;

public class QuickSort {
    /**
     * Sorts a[lo..hi], both ends included.
     */
    public static void sort(int[] a, int lo, int hi) {
        if (hi > lo) Arrays.sort(a, lo, hi + 1);
    }
}
