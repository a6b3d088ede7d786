/*
 * Holds the label table that buildUi fills and getText reads.
 */
import java.util.Hashtable;

public class LangPack {
    static Hashtable entries;
}
