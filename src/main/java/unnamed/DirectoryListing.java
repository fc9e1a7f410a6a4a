/*
 * Parses a text directory listing into parallel per-entry arrays and walks them with a cursor.
 * parse picks the line format. The long-listing format (mode string, link count, owner, group,
 * size, three more fields, name) goes to parseEntries. A format whose third token is "<DIR>" or a
 * size goes to parseDirectoryLines, used only when systemType contains "windows" and the first
 * character is not a type letter. Both size the arrays by countEntries, one slot per line. The
 * cursor starts at -1, so next() must return true before any getter reads the current entry.
 */
package unnamed;

public final class DirectoryListing
{
  /**
   * Type codes stored in types and returned by getType; typeOf maps the first character of the
   * mode string to them, and any other character gives OTHER.
   */
  private static final byte DIRECTORY = 1;
  private static final byte FILE = 2;
  private static final byte LINK = 3;
  private static final byte BLKDEV = 4;
  private static final byte CHRDEV = 5;
  private static final byte OTHER = 6;

  static
  {
    String[] typeNames = { "", "Directory", "File", "Link", "Blk_Dev", "Char_dev", "Other" };
  }

  private byte[] types;
  private long[] sizes;
  private String[] permissions;
  private String[] owners;
  private String[] groups;
  private String[] names;
  private String[] details;
  /**
   * Index of the current entry; -1 puts it before the first entry, where every getter would index
   * out of range.
   */
  private int cursor = -1;
 
  public final String getDetail() {
    // Only parseEntries allocates details, so before any such parse this returns an empty string
    // instead of failing.
    if (this.details != null) {
      return this.details[this.cursor];
    }
    return "";
  }
 
  public final String getGroup()
  {
    return this.groups[this.cursor];
  }
 
  public final String getName()
  {
    return this.names[this.cursor];
  }
 
  public final String getOwner()
  {
    return this.owners[this.cursor];
  }
 
  public final String getPermissions()
  {
    return this.permissions[this.cursor];
  }
 
  public final long getSize()
  {
    return this.sizes[this.cursor];
  }
 
  public final byte getType()
  {
    return this.types[this.cursor];
  }
 
  public final boolean next()
  {
    // Advances only while another entry exists; at the last entry it returns false and leaves the
    // cursor where it is.
    if ((this.names != null) && (this.cursor < this.names.length - 1))
    {
      this.cursor += 1;
      return true;
    }
    return false;
  }
 
  public final int count()
  {
    if (this.names != null) {
      return this.names.length;
    }
    return 0;
  }
 
  private static final byte typeOf(String s)
  {
    // Reads the first character, so an empty token throws StringIndexOutOfBoundsException;
    // "drwxr-xr-x" gives DIRECTORY and "-rw-r--r--" gives FILE.
    switch (s.charAt( 0 ))
    {
      case 'd': return DIRECTORY;
      case '-': return FILE;
      case 'l': return LINK;
      case 'b': return BLKDEV;
      case 'c': return CHRDEV;
    }
    return OTHER;
  }
 
  private static final String permissionsOf(String typeToken)
  {
    // Drops the type character: "-rw-r--r--" becomes "rw-r--r--".
    return typeToken.substring(1, typeToken.length());
  }
 
  private static final int countEntries(String text)
  {
    int offset = 0;
    int entryNum = 0;
    int index;
    // Counts every '\n'-terminated line, blank ones included, then one more for a trailing line
    // without '\n': "a\nb" and "a\nb\n" both give 2, and "a\n\nb" gives 3.
    while ((index = text.substring(offset).indexOf("\n")) != -1)
    {
      offset += index + 1;
      entryNum++;
    }
    if (text.substring(offset).length() > 0)
      entryNum++;
    return entryNum;
  }

  public final void parse(String listing, String systemType)
  {
    int string_len = listing.length();
    // An empty listing returns early and keeps whatever arrays an earlier parse left.
    if (string_len <= 0)
     return;
    if (systemType.toLowerCase().indexOf("windows") == -1)
    {
      // Unix style listing; a first line without a type character is a header and skipped.
      switch (listing.charAt( 0 ))
      {
        case 'd':
        case '-':
        case 'l':
        case 'b':
        case 'c':
          parseEntries(listing, 0);
          break;
        default:
          parseEntries(listing, 1);
          break;
      }
    }
    else
    {
      // On a "windows" system a listing starting with a type letter is still read as a long
      // listing, but a first line without one is not skipped as a header; it selects the other
      // format instead.
      char tstr = listing.charAt( 0 );
      if ((tstr == 'd') || (tstr == '-') || (tstr == 'l') || (tstr == 'b') || (tstr == 'c'))
      {
        parseEntries(listing, 0);
      }
      else
      {
        parseDirectoryLines( listing );
      }
    }
  }
 
  private void parseEntries(String listing, int offset)
  {
    // offset is the number of header lines to leave out; after this it is reused as the length of
    // each line.
    int entryCount = countEntries(listing) - offset;
    this.types = new byte[entryCount];
    this.permissions = new String[entryCount];
    this.owners = new String[entryCount];
    this.groups = new String[entryCount];
    this.sizes = new long[entryCount];
    this.names = new String[entryCount];
    this.details = new String[entryCount];
   String tstr = "";
   String tmpstr = "";
   int idx = 0;
    int nameidx = 0;
    if (offset == 1)
    {
      // Starts reading just past the first newline so the header line is never tokenized.
      nameidx = listing.indexOf('\n') + 1;
    }
   for ( int i = 0 ; i < entryCount ; i++ )
    {
      // A last line without '\n' runs to the end of the listing.
      offset = listing.substring(nameidx).indexOf('\n');
      if (offset == -1) offset = listing.length() - nameidx;
      tmpstr = listing.substring( nameidx, nameidx + offset );
      nameidx += offset + 1;
      // Number of tokens after the size that are joined into details; it drops to 2 when the token
      // read as size turns out to be the first of them.
      idx = 3;
      Tokenizer tok = new Tokenizer( tmpstr, " " );
      tstr = tok.nextToken();
     this.types[i] = typeOf( tstr );
      this.permissions[i] = permissionsOf( tstr );
      tstr = tok.nextToken();
     tstr = tok.nextToken();
      this.owners[i] = tstr;
      tstr = tok.nextToken();
      this.groups[i] = tstr;
      String deviceNumber = "";
      // Block and character devices carry an extra token before the size, kept in deviceNumber as
      // a fallback size.
      if ((this.types[i] == BLKDEV) || (this.types[i] == CHRDEV))
      {
        deviceNumber = tok.nextToken();
      }
     this.details[i] = "";
      tstr = tok.nextToken();

      // A non-numeric token in the size position means the line has no group column. The group
      // token becomes the size (or deviceNumber for devices), the failed token starts details and
      // group is cleared. If none of them parses, NumberFormatException leaves parse. Example
      // "-rw-r--r-- 1 user 1024 a b c f": owner "user", "a" fails to parse, size 1024, details "a
      // b c", name "f".
      try
      {
        this.sizes[i] = Long.parseLong( tstr );
      }
      catch (NumberFormatException exception)
      {
        try
        {
          this.sizes[i] = Long.parseLong( this.groups[i] );
        }
        catch (NumberFormatException exception2)
        {
          this.sizes[i] = Long.parseLong( deviceNumber );
        }

        this.details[i] = ( tstr + " " );
        idx = 2;
        this.groups[i] = "";
      }

      for ( int j = 0 ; j < idx ; j++ )
      {
        // Separates joined tokens; the first needs no space because the fallback case already ends
        // details with one.
        if (j > 0)
        {
          this.details[i] += ( " " );
        }
        this.details[i] += ( tok.nextToken() );
      }
      // The whole rest of the line is taken, so names containing spaces are kept.
      this.names[i] = tok.remaining("\n");
      this.names[i] = this.names[i].trim();
     int j = -1;
      if (this.types[i] == LINK)
      {
        // Cut the link target after the last "->".
        j = this.names[i].indexOf("->");
        int k = j;
        // The loop keeps the last "->" found: "a->b -> c" yields "a->b", and a name without "->"
        // stays unchanged.
        while (k > -1)
        {
          j = k;
          k = this.names[i].indexOf("->", k + 1);
        }
        if (j > -1)
        {
          this.names[i] = this.names[i].substring(0, j).trim();
        }
      }
    }
  }
 
  /**
   * Reads each line as two skipped tokens, then "<DIR>" or a decimal size, then the rest of the
   * line as the name. permissions, owners and groups are empty and details is not allocated. "x y
   * <DIR> docs" gives a DIRECTORY "docs" of size 0, and "x y 512 a b" gives a FILE "a b" of 512. A
   * non-numeric size token throws NumberFormatException.
   */
  private void parseDirectoryLines(String listing)
  {
    int i = countEntries( listing );
    this.types = new byte[i];
    this.permissions = new String[i];
    this.owners = new String[i];
    this.groups = new String[i];
    this.sizes = new long[i];
    this.names = new String[i];

    int k = 0;
    String str1;
    for (int j = 0; j < i; j++)
    {
      int lineLength = listing.substring(k).indexOf('\n');
      if (lineLength == -1) lineLength = listing.length() - k;
      str1 = listing.substring(k, k + lineLength);
      k += lineLength + 1;
      this.permissions[j] = "";
      this.owners[j] = "";
      this.groups[j] = "";
      Tokenizer tok = new Tokenizer( str1, " " );
      // Skip date and time.
      for (int m = 0; m < 2; m++) {
        tok.nextToken();
      }
      String str = tok.nextToken();
      if (str.equals("<DIR>"))
      {
        this.types[j] = DIRECTORY;
        this.sizes[j] = 0L;
      }
      else
      {
        this.types[j] = FILE;
        this.sizes[j] = Long.parseLong(str);
      }
      this.names[j] = tok.remaining("\n");
      this.names[j] = this.names[j].trim();
    }
  }
}
