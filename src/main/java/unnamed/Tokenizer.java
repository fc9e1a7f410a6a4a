package unnamed;

/**
 * Splits a text into tokens separated by runs of delimiter characters.
 */
public final class Tokenizer {
    private String text;
    private String delimiters;
    private int position;

    public Tokenizer(String text, String delimiters) {
        this.text = text;
        this.delimiters = delimiters;
        this.position = 0;
    }

    /**
     * Returns the next token, skipping any delimiters before it, or "" when none is left.
     */
    public String nextToken() {
        int length = this.text.length();
        // A run of delimiters counts as one separator, so an empty token is returned only at the
        // end.
        while (this.position < length && this.delimiters.indexOf(this.text.charAt(this.position)) != -1) {
            ++this.position;
        }

        int start = this.position;
        while (this.position < length && this.delimiters.indexOf(this.text.charAt(this.position)) == -1) {
            ++this.position;
        }

        // e.g. "a,,b" with "," gives "a", then "b", then "".
        return this.text.substring(start, this.position);
    }

    /**
     * Returns the text from the current position up to the first of the given delimiters, or to
     * the end; delimiters right at the current position are not skipped.
     */
    public String remaining(String delimiters) {
        int start = this.position;
        int length = this.text.length();
        // Stops on the delimiter without consuming it; the next nextToken skips it.
        while (this.position < length && delimiters.indexOf(this.text.charAt(this.position)) == -1) {
            ++this.position;
        }

        return this.text.substring(start, this.position);
    }
}
