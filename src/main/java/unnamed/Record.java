package unnamed;

/**
 * Base of the named data records read from resources.
 */
public class Record {
    public String name;
}
