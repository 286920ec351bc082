/*
 * Parses URI strings into scheme, authority, path, query and fragment fields, and rebuilds strings
 * from those fields. The fragment is held in reference_. The string constructor first escapes
 * spaces and non-printable characters. It then scans the components left to right with
 * parseComponent, each scan starting where the previous one stopped; an authority opening with '['
 * is validated by parseIPv6. joinUriReference resolves a reference against this URI using merge
 * and remove_dot_segments_c14n11, while absolutizeURI and absolutizePath resolve by string
 * searches for "./" and "../". Components are stored escaped; equals and hashCode compare the
 * unescaped, case-folded text. The static ADDITIONAL_REFERENCE_CHARS_ widens the fragment
 * character set for every URI built after setAdditionalFragmentChars is called.
 */
package iaik.xml.crypto.utils;

public class URI {
  /**
   * Removes dot segments by moving text from an input buffer to an output buffer, like
   * remove_dot_segments_c14n11, but it does not move a leading '/' to the output first. When a
   * "/.." segment cannot cancel a preceding segment, it keeps it only after an output ending in
   * "../". It adds no trailing '/' after a final "..".
   */
  private static String remove_dot_segments_c14n11_wrong(String path) {
    if (path == null) {
      return path;
    }
    if (path.length() == 0) {
      return path;
    }
    StringBuffer input = new StringBuffer(path);

    // step 0
    // replace every occurrent of // or /// or //// ... by /
    int p = 0;

    while (p < input.length()) {
      if ((p + 1 < input.length()) && (input.charAt(p) == '/') && (input.charAt(p + 1) == '/')) {
        // we have //
        input.deleteCharAt(p);
        // p is not advanced after a deletion, so a run such as "///" is checked again at the same
        // position until only one '/' remains.
        continue;
      }
      p++;
    }

    StringBuffer output = new StringBuffer(path.length());
    int oinputLength = 0;
    // Every branch removes text from input, so the loop ends on the first pass that leaves input
    // unchanged, which is normally when input is empty; oinputLength starts at 0 so the first pass
    // always runs for a non-empty path.
    while (input.length() != oinputLength) {
      oinputLength = input.length();
      if ((input.length() >= 2) && (input.charAt(0) == '.') && (input.charAt(1) == '/')) {
        input.delete(0, 2);
        continue;
      } else if ((input.length() >= 3) && (input.charAt(0) == '.') && (input.charAt(1) == '.') &&
          (input.charAt(2) == '/')) {
        // A leading "../" has nothing to cancel against, so it is carried to the output unchanged.
        input.delete(0, 3);
        output.append("../");
        continue;
      } else if ((input.length() >= 2) && (input.charAt(0) == '/') && (input.charAt(1) == '.') &&
          ((input.length() < 3) || (input.charAt(2) == '/'))) {
        // "/./" or a trailing "/." shrinks to "/", keeping the slash at the front of input so the
        // next segment still starts with '/'; for example "/./b" becomes "/b".
        input.delete(1, ((input.length() < 3) ? 2 : 3));
        continue;
      } else if ((input.length() >= 3) && (input.charAt(0) == '/') && (input.charAt(1) == '.') &&
          (input.charAt(2) == '.') && ((input.length() < 4) || (input.charAt(3) == '/'))) {
        // matchingSegment is always ".."; input keeps only the leading '/', so "/../c" becomes
        // "/c".
        String matchingSegment = input.substring(1, 3);
        input.delete(1, ((input.length() < 4) ? 3 : 4));
        // handle preceding segment - look at output
        int outputLength = output.length();
        // handle prefix part 0 ""
        if ((outputLength >= 3) && ((outputLength < 4) || (output.charAt(outputLength - 4) == '/')) &&
            (output.charAt(outputLength - 3) == '.') && (output.charAt(outputLength - 2) == '.') &&
            (output.charAt(outputLength - 1) == '/')) {
          // prefix part 1 "../" to prefix from previous /./
          System.out.print("prefix1 ");
          // An output ending in a "../" segment cannot be shortened, so the ".." is appended to it
          // instead.
          output.append(matchingSegment);
          continue;
        } else {
          // no "../" Pattern in output already
          // maybe have a leading '/'
          // remove from /../ part up to last '/', if present
          // if no '/' present clear buffer
          int oindex = outputLength - 1;
          // Otherwise the last output segment is cancelled: one trailing '/' is skipped, then
          // characters are deleted backwards up to and including the previous '/'; output "/a/b"
          // becomes "/a".
          if (oindex >= 0) {
            if (output.charAt(oindex) == '/') {
              oindex--;
            }
            while (oindex >= 0) {
              if (output.charAt(oindex) == '/') {
                output.deleteCharAt(oindex);
                break;
              }
              output.deleteCharAt(oindex);
              oindex--;
            }
          }
          continue;
        }
      } else if ((input.length() == 1) && (input.charAt(0) == '.')) {
        input.deleteCharAt(0);
        continue;
      } else if ((input.length() == 2) && (input.charAt(0) == '.') && (input.charAt(1) == '.')) {
        // input holds exactly "..", and StringBuffer.delete clamps the end index to the length, so
        // this clears input; the ".." is dropped only when output is just "/".
        input.delete(0, 3);
        if ((output.length() == 1) && (output.charAt(0) == '/')) {
          // do nothing
        } else {
          output.append("..");
        }
        continue;
      } else {
        // move first path segment of input to output
        int i = 0;
        // Copies the first character, even if it is '/', then stops before the next '/', so the
        // moved segment carries its leading slash; input "/abc/d" moves "/abc".
        while (i < input.length()) {
          char ch = input.charAt(i);
          if ((i > 0) && (ch == '/')) {
            break;
          }
          output.append(ch);
          i++;
        }
        input.delete(0, i);
        continue;
      }
    }
    return output.toString();
  }

  // simple version
  // works only for valid paths
  private static String remove_dot_segments_c14n11_simple(String path) {
    if (path == null) {
      return path;
    }
    if (path.length() == 0) {
      return path;
    }
    StringBuffer buffer = new StringBuffer(path);
    int i = 0;
    // handle the ./ prefixes
    // and the dot segments ending with /
    // the other transformations are processed generally
    // leading dot segments not separated by slashes are not checked
    // as they are deleted in any case and the problems of non-separated
    // dot segments will be handled by the other transformations
    while (i < buffer.length()) {
      // This condition is false only when i sits on a '.' that forms a whole segment: at the start
      // or after '/', and at the end or before '/'. Only such "." segments reach the removal code
      // below the if.
      if ((((i - 1) >= 0) && (buffer.charAt(i - 1) != '/')) || (buffer.charAt(i) != '.') ||
          (((i + 1) < buffer.length()) && (buffer.charAt(i + 1) != '/'))) {
        // All cases in here either delete text without moving i, so the same position is
        // rechecked, or advance i by one.
        if ((buffer.charAt(i) == '/') && (((i + 1) < buffer.length()) && (buffer.charAt(i + 1) == '/'))) {
          // handle //
          buffer.deleteCharAt(i);
        } else if ((buffer.charAt(i) == '/') && (((i + 2) < buffer.length()) && (buffer.charAt(i + 1) == '.') &&
            (buffer.charAt(i + 2) == '.')) && ((((i + 3) >= buffer.length()) || (buffer.charAt(i + 3) == '/')))) {
          // handle /.. or /../
          // remove the matched chars first
          if ((i - 1) < 0) {
            // match at the start of the string
            buffer.delete(i + 1, i + 3);
          } else {
            // match in the middle of the string
            // remove from start to slash before or zero
            // directly at the startposition
            int secondDotIndex = i - 1;
            // Walks back from the character before the '/' to the previous '/' or to index 0,
            // which marks the start of the segment the ".." cancels.
            while ((secondDotIndex != 0) && (buffer.charAt(secondDotIndex) != '/')) {
              secondDotIndex--;
            }
            // test for .. at start position
            if (secondDotIndex == 0) {
              // error case hidden two dots
              // /((./).. or ((./)../)
              if (buffer.charAt(0) == '/') {
                // error case (./).. handling
                buffer.delete(1, i + 3);
                // The only slash before the ".." is at index 0; for "/x/../y", "x/.." is deleted
                // giving "//y", and rescanning from 0 collapses it to "/y".
                i = 0;
                continue;
              } else if ((buffer.charAt(0) == '.') && (buffer.charAt(1) == '.')) {
                // skip the .. dot segments at the start of the string
                // treat this as a .. dot segment
                i = i + 3;
                // The buffer starts with "..", so this ".." has nothing to cancel; i jumps past
                // "/.." and both stay.
                continue;
              } else if ((i + 3) >= buffer.length()) {
                // remove the last dot segment, delete all and exit
                buffer.delete(0, i + 3);
                // A relative path whose first segment is cancelled by a final "..": "a/.." is
                // deleted entirely, leaving an empty string.
                i = 0;
                continue;
              } else {
                // valid case ./abc
                // remove the leading dot and slash segments
                // to get a dot segment on the start of the string
                int j = i + 4;
                // For "a/../b" with i = 1, j starts at 5, skips any extra slashes, and delete(0,
                // 5) leaves "b".
                while ((j < buffer.length()) && (buffer.charAt(j) == '/')) {
                  // remove the dummy dot segments between the slashes
                  j++;
                }
                // remove the slashes and
                // leave the dot segment on the start of the string
                buffer.delete(0, j);
                // update the pointer
                i = 0;
                continue;
              }
            } else {
              // check for intermediate ../.. part
              if ((buffer.charAt(i - 3) == '/') &&
                  (buffer.charAt(i - 2) == '.') &&
                  (buffer.charAt(i - 1) == '.')) {
                // error case hidden two dots, for example, /(../)../ or abc/(../)../
                // skip the .. prefix segment at the end of the string
                // update the pointer and treat this as a .. dot segment
                i = i + 3;
                // The preceding segment is itself "..", which cannot be cancelled, so this ".." is
                // kept and the cursor moves past it.
                continue;
              }
              // treat the remaining section as
              // a normal .. part and remove the needed chars
              buffer.delete(secondDotIndex + 1, i + 3);
              // update the current pointer position
              i = secondDotIndex;
              // For "a/b/../c" with i = 3, secondDotIndex is 1, delete(2, 6) gives "a//c", and i =
              // 1 lets the next pass collapse that to "a/c".
              continue;
            } // found .. at the start of the string
          }
        } else {
          // increment position
          i++;
        }
        // Rechecks after any case above; only the plain advance moved i.
        continue;
      }
      // only ./ or . matched
      // remove .[/] sequences (or />.[/])
      if (((i + 1) < buffer.length()) && (buffer.charAt(i + 1) == '/')) {
        // remove . first char remains "./"
        // find end of sequence
        int j = i + 1;
        // Starting just after the '.', j skips the '/' and any further slashes, so "a/.//b" with i
        // = 2 deletes indices 2 to 4 and gives "a/b".
        while ((j < buffer.length()) && (buffer.charAt(j) == '/')) {
          // found // sequences remove them
          j++;
        }
        buffer.delete(i, j);
        // the pointer is on the first char behind the deleted ./ sequence
      } else {
        // remove . dot segment
        buffer.deleteCharAt(i);
        // now the pointer is on the char behind the deleted position
      }
      // go back one char, or to position 0
      i = ((i - 1) < 0) ? 0 : i - 1;
    }
    // A final ".." segment, either the whole buffer or preceded by '/', gets a '/' appended;
    // "../.." becomes "../../".
    int bufferLength = buffer.length();
    if ((bufferLength >= 2) && ((bufferLength < 3) || (buffer.charAt(bufferLength - 3) == '/')) &&
        (buffer.charAt(bufferLength - 2) == '.') && (buffer.charAt(bufferLength - 1) == '.')) {
      // append a slash after a trailing .. segment
      buffer.append('/');
    }
    return buffer.toString();
  }

  /**
   * Components are stored in escaped form, and null means the component is absent. The string
   * constructor always assigns path_, possibly to "", while the five-argument constructor leaves
   * it null when given null.
   */
  protected String reference_;
  protected String query_;
  protected String path_;
  protected String authority_;
  protected String scheme_ = null;

  ////////////////////////////////////////////////////////
  // Methods.
  ////////////////////////////////////////////////////////

  public String toUnescapedString() {
    // Decodes the whole rebuilt string; with a malformed or truncated % sequence, which the parser
    // accepts, the string is returned as it is.
    try {
      return unescape(toString());
    } catch (RuntimeException e) {
      return toString();
    }
  }

  public String toString() {
    java.lang.StringBuffer sb = new java.lang.StringBuffer();

    if (scheme_ != null)
      sb.append(scheme_ + ":");
    if (authority_ != null)
      sb.append("//" + authority_);
    if (path_ != null)
      sb.append(path_);
    if (query_ != null)
      sb.append("?" + query_);

    if (reference_ != null)
      sb.append("#" + reference_);

    return sb.toString();
  }

  ////////////////////////////////////////////////////////
  // Symbol definitions
  ////////////////////////////////////////////////////////

  /**
   * Sets allowed fragment characters in addition to the those already defined by URI
   *
   * @param fragChars the fragment chars
   */
  public static void setAdditionalFragmentChars(String fragChars) {
    // The field is static, so the change affects fragment parsing and escaping in every URI
    // constructed afterwards, in both constructors; URIs already built keep their fragments.
    ADDITIONAL_REFERENCE_CHARS_ = (fragChars == null) ? "" : fragChars;
  }

  /**
   * Removes "." and ".." segments from a path using an input buffer and an output buffer. It keeps
   * ".." segments that have nothing to cancel in relative paths and drops them at the root of
   * absolute paths. It appends '/' after a final ".." segment. Null and empty paths are returned
   * as given. joinUriReference calls it for every path it derives from the reference.
   */
  private static String remove_dot_segments_c14n11(String path) {
    if (path == null) {
      return path;
    }
    if (path.length() == 0) {
      return path;
    }
    StringBuffer input = new StringBuffer(path);

    // step 0
    // replace every occurrent of // or /// or //// ... by /
    int p = 0;

    while (p < input.length()) {
      if ((p + 1 < input.length()) && (input.charAt(p) == '/') && (input.charAt(p + 1) == '/')) {
        // we have //
        input.deleteCharAt(p);
        continue;
      }
      p++;
    }

    StringBuffer output = new StringBuffer(path.length());
    // move a leading '/' of the input directly to the output
    if (input.charAt(0) == '/') {
      input.deleteCharAt(0);
      output.append('/');
    }

    int oinputLength = 0;
    while (input.length() != oinputLength) {
      oinputLength = input.length();
      if ((input.length() >= 2) && (input.charAt(0) == '.') && (input.charAt(1) == '/')) {
        input.delete(0, 2);
        continue;
      } else if ((input.length() >= 3) && (input.charAt(0) == '.') && (input.charAt(1) == '.') &&
          (input.charAt(2) == '/')) {
        // At the root (output exactly "/"), a ".." cannot climb higher and is discarded; otherwise
        // it is kept, so "../../a" stays "../../a".
        input.delete(0, 3);
        if ((output.length() == 1) && (output.charAt(0) == '/')) {
          // do nothing
        } else {
          output.append("../");
        }
        continue;
      } else if ((input.length() >= 2) && (input.charAt(0) == '/') && (input.charAt(1) == '.') &&
          ((input.length() < 3) || (input.charAt(2) == '/'))) {
        // "/./" or a trailing "/." shrinks to "/", leaving the slash to start the next segment.
        input.delete(1, ((input.length() < 3) ? 2 : 3));
        continue;
      } else if ((input.length() >= 3) && (input.charAt(0) == '/') && (input.charAt(1) == '.') &&
          (input.charAt(2) == '.') && ((input.length() < 4) || (input.charAt(3) == '/'))) {
        String matchingSegment = input.substring(1, 3);
        input.delete(1, ((input.length() < 4) ? 3 : 4));
        // handle preceding segment - look at output
        int outputLength = output.length();
        // empty output or output ending with a "../" segment: keep the .. segment
        if ((outputLength == 0) ||
            ((outputLength >= 3) && ((outputLength < 4) || (output.charAt(outputLength - 4) == '/')) &&
            (output.charAt(outputLength - 3) == '.') && (output.charAt(outputLength - 2) == '.') &&
            (output.charAt(outputLength - 1) == '/'))) {
          // With nothing to cancel, either an empty output or one ending in a "../" segment, the
          // ".." is kept by appending it after input was reduced to "/".
          output.append(matchingSegment);
          continue;
        } else if ((outputLength >= 2) && ((outputLength < 3) || (output.charAt(outputLength - 3) == '/')) &&
            (output.charAt(outputLength - 2) == '.') && (output.charAt(outputLength - 1) == '.')) {
          // The output ends in a ".." segment without its slash, so "/.." is appended to keep the
          // new ".." as a separate segment.
          output.append("/" + matchingSegment);
          continue;
        } else {
          // no "../" Pattern in output already
          // maybe have a leading '/'
          // remove from /../ part up to last '/', if present
          // if no '/' present clear buffer
          int oindex = outputLength - 1;
          if (oindex >= 0) {
            if (output.charAt(oindex) == '/') {
              oindex--;
            }
            while (oindex >= 0) {
              if (output.charAt(oindex) == '/') {
                output.deleteCharAt(oindex);
                break;
              }
              output.deleteCharAt(oindex);
              oindex--;
            }
            // if leading '/' is missing
            // and output buffer is empty
            // query for a leading '/' on the input buffer and delete it
            if ((oindex < 0) && (input.length() >= 1) && (input.charAt(0) == '/')) {
              // When the cancelled segment was the whole output of a relative path, the leading
              // '/' left in input is removed so the result stays relative; "a/../b" gives "b"
              // rather than "/b".
              input.deleteCharAt(0);
            }
          }
          continue;
        }
      } else if ((input.length() == 1) && (input.charAt(0) == '.')) {
        input.deleteCharAt(0);
        continue;
      } else if ((input.length() == 2) && (input.charAt(0) == '.') && (input.charAt(1) == '.')) {
        // input is exactly "..", and delete clamps the end index to the length, clearing input; at
        // the root the ".." is discarded.
        input.delete(0, 3);
        if ((output.length() == 1) && (output.charAt(0) == '/')) {
          // do nothing
        } else {
          output.append("..");
        }
        continue;
      } else {
        // move first path segment of input to output
        int i = 0;
        // Copies the first character, even a '/', then stops before the next '/', so a segment
        // moves together with its leading slash.
        while (i < input.length()) {
          char ch = input.charAt(i);
          if ((i > 0) && (ch == '/')) {
            break;
          }
          output.append(ch);
          i++;
        }
        input.delete(0, i);
        continue;
      }
    }
    // append trailing slash, if last segment is a .. segment
    int outputlength = output.length();
    // "../.." reaches this point as "../.." and leaves as "../../".
    if ((outputlength >= 2) && ((outputlength < 3) || (output.charAt(outputlength - 3) == '/')) &&
        (output.charAt(outputlength - 2) == '.') && (output.charAt(outputlength - 1) == '.')) {
      output.append('/');
    }
    return output.toString();
  }

  /**
   * Validates a bracketed IPv6 literal and returns it unchanged, or throws URIException. The
   * tokenizer returns the delimiters '[', '.', ':' and ']' as tokens. A group is checked when the
   * delimiter after it arrives. doubleByteIpParts counts the 16-bit groups still expected out of
   * 8, and ipv4Parts counts the dotted octets still expected. colonsFlag records the one permitted
   * "::", which lets fewer than 8 groups pass.
   */
  private static String parseIPv6(String s) throws URIException {
    // simple tokenizer
    java.util.StringTokenizer token = new java.util.StringTokenizer(s, "[.:]", true);
    int doubleByteIpParts = 8; // default 8 ipv6 double byte ip parts
    int ipv4Parts = 0;
    // error handling flags
    // special handling for ipv6 end part
    // allows a few additional invalid ipv6 endings
    boolean colonsFlag = false;
    boolean singleColon = false;
    String last, current;
    // check start ipv6
    last = token.nextToken();
    if (!last.equals("[")) {
      throw new URIException("ipv6 has top start in URI with '[' " + s);
    }
    // enumerate ipv6 string
    // check for version 4 ip parts with dot '.'
    while (token.hasMoreTokens()) {
      current = token.nextToken();
      // check for single ':' on the beginning
      if (last.equals("[") && current.equals(":")) {
        singleColon = true;
        last = current;
        continue;
      } else if (singleColon && !current.equals(":")) {
        throw new URIException("ipv6 leading single ':' not allowed, has to be \"" + "::" + "\" " + s);
      } else {
        singleColon = false;
      }
      // check for '::' on current position
      if (last.equals(":") && current.equals(":")) {
        // check other occurrence of "::"
        if (colonsFlag) {
          throw new URIException("ipv6 only one appearance of \"" + "::" + "\" allowed " + s);
        }
        last = current;
        colonsFlag = true;
        continue;
      } else if (last.equals(":") && current.equals(".")) {
        // an ipv6 part ending with ":." is not allowed
        throw new URIException("\":.\" not allowed " + s);
      } else if (last.equals(":") && current.equals("]")) {
        // we still got a leading ':' with closing ']'
        if (!s.endsWith("::]")) {
          throw new URIException("not allowed ipv6 ending " + s);
        }
        last = current;
        continue;
      }
      // check current token
      if (!(current.equals(":") || current.equals(".") || current.equals("]"))) {
        // new string part
        last = current;
        continue;
      }
      // test last token for valid double byte part or valid pure decimal ip byte part
      String num = last;
      if (current.equals(".") && (ipv4Parts == 0)) {
        // add first ipv4 part
        // detracting 2, as the ipv4 part replaces the last two double byte parts
        doubleByteIpParts = doubleByteIpParts - 2;
        ipv4Parts = ipv4Parts + 4;
      }
      if ((ipv4Parts > 0) && (current.equals(".") || current.equals("]"))) {
        // ipv4 part
        // test for valid 0-255 dec number
        int value = -1;
        try {
          // Octets are read as decimal and must pass the range check below; each one checked
          // reduces ipv4Parts, so the fourth octet, followed by ']', brings it to 0.
          value = Integer.parseInt(num);
        } catch (Exception e) {
          throw new URIException(" ! (0 >= dec-octet > 255) irregular ipv4 ipv6 mixed address" + s, e);
        }
        if (!((value >= 0) && (value <= 255))) {
          throw new URIException(" ! (0 >= dec-octet > 255) irregular ipv4 ipv6 mixed address" +
              s);
        }
        ipv4Parts--;
      } else {
        // test for a valid hex number of at most 4 digits
        try {
          // Groups must parse as hexadecimal and have at most four characters.
          Integer.parseInt(num, 16);
        } catch (Exception e) {
          throw new URIException(" irregular ipv6 address" + s, e);
        }
        if (num.length() > 4) {
          throw new URIException("irregular ipv6 address" + s);
        }
        // update ipvparts
        // double byte ipv6 part
        doubleByteIpParts--;
      } // end-if valid ipv4 or ipv6 part
      last = current;
    } // end-of while
    // correct parsing ends always with ]
    if (!last.equals("]")) {
      throw new URIException("ipv6 has to stop in URI with ']' " + s);
    }
    // check parsing parts
    if (ipv4Parts < 0) {
      throw new URIException("irregular ipv4 address part, too many ipv4 bytes " + s);
    } else if (ipv4Parts > 0) {
      throw new URIException("irregular ipv4 address part, 4 ipv4 bytes needed " + s);
    }
    // Without a "::" exactly 8 groups are required; with one, fewer are allowed but never more
    // than 8.
    if (doubleByteIpParts < 0) {
      throw new URIException("irregular ipv6 address, too many ipv6 double bytes " + s);
    } else if ((!colonsFlag) && (doubleByteIpParts > 0)) {
      throw new URIException("irregular ipv6 address part, more ipv6 double bytes needed " + s);
    }
    return s;
  }

  /**
   * Decodes %XX escapes as UTF-8 sequences of one to four bytes into chars; other
   * characters are copied as they are. The top bits of the first byte choose the length, and the
   * following bytes are read from the fixed offsets of the next "%XX" groups. Non-hex digits throw
   * NumberFormatException, a truncated escape throws StringIndexOutOfBoundsException, and a lead
   * byte of the form 10xxxxxx throws RuntimeException.
   */
  protected String unescape(String escpaed) {
    if (escpaed == null) {
      throw new NullPointerException("Argument 'escpaed' can not be null");
    }
    StringBuffer res = new StringBuffer(escpaed.length());
    // parse utf-8 % escape sequences
    char ch;
    for (int i = 0; i < escpaed.length(); i++) {
      ch = escpaed.charAt(i);
      if (ch != '%') {
        res.append(ch);
      } else {
        int utf[] = new int[4];
        // For "%C3%A9", utf[0] is 0xC3, whose top bits select the two-byte branch.
        utf[0] = Integer.parseInt(escpaed.substring(i + 1, i + 3), 16);
        // analyse utf-number
        if ((utf[0] & 0xf8) == 240) {
          // 3 tailing utf bytes, a character outside the basic plane
          utf[1] = Integer.parseInt(escpaed.substring(i + 4, i + 6), 16);
          utf[2] = Integer.parseInt(escpaed.substring(i + 7, i + 9), 16);
          utf[3] = Integer.parseInt(escpaed.substring(i + 10, i + 12), 16);
          res.appendCodePoint(((utf[0] & 0x7) << 18) + ((utf[1] & 0x3f) << 12) + ((utf[2] & 0x3f) << 6) + (utf[3] & 0x3f));
          i = i + 11;
        } else if ((utf[0] & 0xe0) == 224) {
          // 2 tailing utf bytes
          utf[1] = Integer.parseInt(escpaed.substring(i + 4, i + 6), 16);
          utf[2] = Integer.parseInt(escpaed.substring(i + 7, i + 9), 16);
          res.append((char) (((utf[0] & 0xf) << 12) + ((utf[1] & 0x3f) << 6) + (utf[2] & 0x3f)));
          i = i + 8;
        } else if ((utf[0] & 0xc0) == 192) {
          // 1 tailing utf bytes
          utf[1] = Integer.parseInt(escpaed.substring(i + 4, i + 6), 16);
          // With utf[1] = 0xA9, (0x03 << 6) + 0x29 = 233, the char 'é'; i + 5, plus the loop
          // increment, skips all six characters.
          res.append((char) (((utf[0] & 0x1f) << 6) + (utf[1] & 0x3f)));
          i = i + 5;
        } else if ((utf[0] & 0x80) == 0) {
          // no tailing bytes
          res.append((char) utf[0]);
          // Together with the loop increment this skips the three characters "%XX".
          i = i + 2;
        } else {
          // should not happen
          throw new RuntimeException();
        }
      }
    }
    return res.toString();
  }

  /**
   * Returns the longest run of characters starting at fromIndex that are all in allowedChars or
   * are '%'; the run may be empty. Callers advance their index by the length of the returned
   * string.
   */
  protected String parseComponent(String uri, int fromIndex, String allowedChars) throws URIException {
    if (uri == null) {
      throw new NullPointerException("Argument 'uri' can not be null");
    }
    if ((fromIndex < 0) || (fromIndex > uri.length())) {
      throw new IllegalArgumentException("Argument 'fromIndex' must me be in [0, uri.legnth()]");
    }
    if (allowedChars == null) {
      throw new NullPointerException("Argument 'allowedChars' can not be null");
    }

    // an authority starting with '[' is parsed as ipv6 address
    if ((allowedChars == AUTHORITY_CHARS_) && (fromIndex < uri.length()) && (uri.charAt(fromIndex) == '[')) {
      // found ipv6
      int ip6StartIndex = fromIndex;
      int ip6EndIndex = uri.indexOf(']', ip6StartIndex + 1);
      // Without a closing ']', the normal scan below returns an empty string, because '[' is not
      // in the authority set.
      if (ip6EndIndex == -1) {
        // ignore, as invalid, parse as normal string
      } else {
        // parse ipv6 address; a port after the ']' belongs to the authority too
        int portEnd = ip6EndIndex + 1;
        if ((portEnd < uri.length()) && (uri.charAt(portEnd) == ':')) {
          portEnd++;
          while ((portEnd < uri.length()) && ("0123456789".indexOf(uri.charAt(portEnd)) != -1)) {
            portEnd++;
          }
        }
        return parseIPv6(uri.substring(ip6StartIndex, ip6EndIndex + 1)) + uri.substring(ip6EndIndex + 1, portEnd);
      }
    }
    int startIndex = fromIndex;
    int endIndex = fromIndex;

    // '%' is always allowed, so escapes such as "%20" stay inside the component; the hex digits
    // after it are in every set.
    allowedChars = allowedChars + "%";

    while ((endIndex < uri.length()) && (allowedChars.indexOf(uri.charAt(endIndex)) != -1)) {
      endIndex++;
    }

    return uri.substring(startIndex, endIndex);
  }

  /**
   * Builds the path to resolve for a relative reference path. A null base path returns relpath; an
   * empty relpath returns the base path; a relpath starting with '/' is returned as it is.
   * A base with an authority and an empty path gives "/" + relpath. Otherwise relpath replaces
   * everything after the last '/' of the base, so base "/x/y" with "z" gives "/x/z", and base "y"
   * with "z" gives "z".
   */
  private String merge(String relpath) {
    // ignore base path == null
    if (path_ == null) {
      return relpath;
    }
    int i = path_.lastIndexOf('/');
    int j = path_.lastIndexOf("..");
    if ((relpath == null) || (relpath.length() == 0)) {
      return path_;
    }
    if (relpath.startsWith("/")) {
      return relpath;
    }
    // a base with an authority and an empty path gives "/" + relpath (RFC 3986, 5.2.3)
    if ((authority_ != null) && (path_.length() == 0)) {
      return "/" + relpath;
    }
    // test for a base path ending with /.. or being ..
    if ((j + "..".length() == path_.length()) && ((i == -1) || (i + ("/" + "..").length() == path_.length()))) {
      return (path_.substring(0, j + "..".length())) + "/" + relpath;
    } else {
      // return path up to the last slash +1
      return (path_.substring(0, i + 1)) + relpath;
    }
  }

  // resolves the reference against this base URI following RFC 3986 section 5.2.2,
  // the fragment of the result is dropped
  public URI joinUriReference(URI reference) {
    String outputScheme;
    String outputAuthority;
    String outputPath;
    String outputQuery;

    // A reference with its own scheme is taken as it is, without dot-segment removal; the checks
    // only treat a non-empty scheme or authority as present.
    if ((reference.scheme_ != null) && (reference.scheme_.length() != 0)) {
      // reference contains a scheme
      outputScheme = reference.scheme_;
      outputAuthority = reference.authority_;
      outputPath = reference.path_;
      outputQuery = reference.query_;
    } else {
      if ((reference.authority_ != null) && (reference.authority_.length() != 0)) {
        // reference contains an authority
        outputAuthority = reference.authority_;
        // With its own authority, only the reference's path is normalized; a null path stays null.
        outputPath = remove_dot_segments_c14n11(reference.path_);
        outputQuery = reference.query_;
      } else {
        if ((reference.path_ != null) && (reference.path_.length() != 0)) {
          if (reference.path_.charAt(0) == '/') {
            outputPath = remove_dot_segments_c14n11(reference.path_);
          } else {
            // A relative reference path is joined to the base path by merge before its dot
            // segments are removed.
            outputPath = remove_dot_segments_c14n11(merge(reference.path_));
          }

          outputQuery = reference.query_;
        } else {
          // An empty reference path keeps the base path, and also the base query unless the
          // reference supplies a non-empty one.
          outputPath = path_;
          if ((reference.query_ != null) && (reference.query_.length() != 0)) {
            outputQuery = reference.query_;
          }
          // use baseURI query
          else {
            outputQuery = query_;
          }
        }
        // use baseURI authority
        outputAuthority = authority_;
      }
      // use baseURI scheme
      outputScheme = scheme_;
    }
    // output reference without reference part; the components are escaped already, so they are
    // set as they are rather than escaped again by the constructor
    URI result = new URI(null, null, null, null, null);
    result.scheme_ = outputScheme;
    result.authority_ = outputAuthority;
    result.path_ = outputPath;
    result.query_ = outputQuery;
    return result;
  }

  public boolean isSameDocument() {
    // Both predicates need path_ to be "", so a URI built with a null path by the five-argument
    // constructor never counts as same-document.
    return isReference() || isEmpty();
  }

  public boolean isReference() {
    return (scheme_ == null) && (authority_ == null) && "".equals(path_) && (query_ == null) && (reference_ != null);
  }

  public boolean isEmpty() {
    return (scheme_ == null) && (authority_ == null) && "".equals(path_) && (query_ == null) && (reference_ == null);
  }

  public boolean isAbsolute() {
    return scheme_ != null;
  }

  public int hashCode() {
    // Lowercases the unescaped string, matching the case-insensitive comparison that equals uses
    // between two URIs.
    return toUnescapedString().toLowerCase().hashCode();
  }

  public String getURIWithoutReference() {
    // Same output as toString except that the "#fragment" part is never written.
    java.lang.StringBuffer sb = new java.lang.StringBuffer();

    if (scheme_ != null) {
      sb.append(scheme_ + ":");
    }
    if (authority_ != null) {
      sb.append("//" + authority_);
    }
    if (path_ != null) {
      sb.append(path_);
    }
    if (query_ != null) {
      sb.append("?" + query_);
    }

    return sb.toString();
  }

  public String getSchemeUnescaped() {
    // Each unescaped getter returns null for an absent component and otherwise decodes through
    // unescape, which can throw on malformed escapes.
    return (scheme_ == null) ? null : unescape(scheme_);
  }

  public String getScheme() {
    return scheme_;
  }

  public String getReferenceUnescaped() {
    return (reference_ == null) ? null : unescape(reference_);
  }

  public String getReference() {
    return reference_;
  }

  public String getQueryUnescaped() {
    return (query_ == null) ? null : unescape(query_);
  }

  public String getQuery() {
    return query_;
  }

  public String getPathUnescaped() {
    return (path_ == null) ? null : unescape(path_);
  }

  public String getPath() {
    return path_;
  }

  public String getAuthorityUnescaped() {
    return (authority_ == null) ? null : unescape(authority_);
  }

  public String getAuthority() {
    return authority_;
  }

  /**
   * Escapes the UTF-8 bytes of original: a byte below 0x80 whose char is in allowedChars is kept,
   * and every other byte becomes '%' plus two lowercase hex digits. "é" becomes "%c3%a9", and '%'
   * itself, which is in none of the sets, becomes "%25".
   */
  protected String escape(String original, String allowedChars) {
    if (original == null) {
      throw new NullPointerException("Argument 'original' can not be null");
    }
    if (allowedChars == null) {
      throw new NullPointerException("Argument 'allowedChars' can not be null");
    }

    java.lang.StringBuffer result = new java.lang.StringBuffer();

    byte[] bytes;
    try {
      bytes = original.getBytes("UTF8");
    } catch (Exception uee) {
      throw new RuntimeException(uee.getMessage());
    }

    int next;

    for (int i = 0; i < bytes.length; i++) {
      // see if it's in our list of allowed characters
      if (((next = bytes[i] & 0xff) < 0x80) && (allowedChars.indexOf((char)next) != -1)) {
        result.append((char)next);
      } else {
        result.append('%');
        // always two hex digits
        if (next < 0x10) {
          result.append('0');
        }
        result.append(Integer.toHexString(next));
      }
    }

    return result.toString();
  }

  /**
   * Compares two URIs.
   *
   * @param object the other URI
   * @return true if the other URI is equal to this URI in their unescaped form.
   */
  public boolean equals(Object object) {
    // check the simple cases first
    if (super.equals(object)) {
      // Identical references compare equal without building strings.
      return true;
    }

    if (object instanceof URI) {
      URI other = (URI)object;
      // Two URIs are compared by unescaped text ignoring case, so "a%41" equals "aa".
      return toUnescapedString().equalsIgnoreCase(other.toUnescapedString());
    }

    // For other objects, their toString is compared with both the escaped and unescaped forms; a
    // null argument is not equal.
    return (object != null) &&
        (toString().equalsIgnoreCase(object.toString()) || toUnescapedString().equalsIgnoreCase(object.toString()));
  }

  public static URI absolutizeURI(URI base, URI candidate) throws URIException {
    if (base == null) {
      throw new NullPointerException("Argument 'base' can not be null");
    }
    if (candidate == null) {
      throw new NullPointerException("Argument 'candidate' can not be null");
    }

    // Reparsing the candidate's string gives a separate URI whose fields can be overwritten
    // without touching the candidate.
    URI retVal = new URI(candidate.toString());

    // do special URI abolute URI handling for references to URIs in the same document
    if ((candidate.scheme_ == null) && (candidate.authority_ == null) &&
        ((candidate.path_ == null) || ((candidate.path_.length() == 0) && (candidate.reference_ != null))) &&
        (candidate.query_ == null)) {
      // if the URI contains only a fragment, return only the URI with a fragment component, which
      // is escaped already
      URI fragment = new URI(null, null, null, null, null);
      fragment.reference_ = retVal.reference_;
      return fragment;
    }

    boolean aborit = false;

    // candidate is already absolute
    if (candidate.scheme_ != null) {
      // candidates fragment is already correctly set by constructor
      return retVal;
    }

    // candidate inherits the scheme from the base URI
    retVal.scheme_ = base.scheme_;

    if (candidate.authority_ != null) {
      aborit = true;
    } else {
      // candidate inherits the authority from the base URI
      retVal.authority_ = base.authority_;
    }

    if (!aborit) {
      // An empty candidate path does not start with '/', so it is also resolved and yields the
      // base directory, for example "/a/" for base path "/a/b"; a null base path makes
      // absolutizePath throw NullPointerException.
      if ((candidate.path_ != null) && !candidate.path_.startsWith("/")) {
        // absolutize candidate path
        retVal.path_ = absolutizePath(base.path_, candidate.path_, '/');
      }
    }

    return retVal;
  }

  /**
   * Resolves candidatePath against the directory part of basePath and canonicalizes the result.
   * The steps run in order: join, remove "./" segments, cancel each "X/../" pair, then cancel a
   * trailing "X/..". Shapes that cannot be reduced throw URIException. For base "/a/b/c" and
   * candidate "../d", the join gives "/a/b/../d" and the "../" step leaves "/a/d".
   */
  public static String absolutizePath(String basePath, String candidatePath, char separator) throws URIException {
    if (basePath == null) {
      throw new NullPointerException("Argument 'basePath' can not be null");
    }
    if (candidatePath == null) {
      throw new NullPointerException("Argument 'candidatePath' can not be null");
    }

    // Absoluteness follows java.io.File rules for the running platform, not URI syntax.
    java.io.File f = new java.io.File(candidatePath);

    // pathCandidate is already absolute
    if (f.isAbsolute()) {
      return candidatePath;
    }

    java.lang.StringBuffer result = new java.lang.StringBuffer();

    // slashIndex is one past the last separator, so the directory part keeps its trailing
    // separator.
    int slashIndex = basePath.lastIndexOf(separator) + 1; // no slash in basePath -> slashIndex = 0

    if (slashIndex != -1) {
      result.append(basePath.substring(0, slashIndex));
    }

    result.append(candidatePath);

    String resultPath = result.toString();

    // dot and dotdot are "./" and "../" built from the given separator.
    String dot = "." + (new Character(separator)).toString();
    String dotdot = "." + dot;

    int searchIndex = 0;
    int index = 0;

    // canonicalize
    // remove all occurrences of "X/./"
    while ((index = resultPath.indexOf(dot, searchIndex)) != -1) {
      // A '.' before the match means it is the tail of "../", which the next step handles.
      if ((index != 0) && (resultPath.charAt(index - 1) == '.')) {
        // skip parts of ".t./"
        searchIndex = index + dot.length();
      } else if ((index == 0) || (resultPath.charAt(index - 1) == separator)) {
        result.delete(index, index + dot.length());
        searchIndex = index;
        resultPath = result.toString();
      } else {
        // A "./" glued to other text, as in "ab./", cannot be simplified.
        throw new URIException("Further canonicalization of path '" + resultPath + "' failed.");
      }
    }

    // canonicalize
    // remove all occurrences of "X/../", always searching from the start
    searchIndex = 0;
    while ((index = resultPath.indexOf(dotdot, searchIndex)) != -1) {
      int segmentEnd = index + dotdot.length();

      // A ".." needs a separator before it and at least two characters of path before that;
      // "/../x" and "../x" throw here.
      if ((index < 2) || (resultPath.charAt(index - 1) != separator)) {
        throw new URIException("Further canonicalization of path '" + resultPath + "' failed.");
      }

      // Finds the start of the segment before the ".."; for "/a/b/../d", i is 3 and deleting 3 to
      // 8 leaves "/a/d".
      int i = resultPath.substring(0, index - 1).lastIndexOf(separator) + 1;

      if (i == -1) {
        i = 0; // zero sized substring
      }

      // searchIndex stays 0, so every search restarts from the front of the shortened path.
      result.delete(i, segmentEnd);
      resultPath = result.toString();
    }

    String lastSegment = (new Character(separator)).toString() + "..";

    // canonicalize
    // remove the trailing "X/.."
    if (resultPath.endsWith(lastSegment)) {
      int end = resultPath.length();
      int begin = end - lastSegment.length();

      if (begin == 0) {
        throw new URIException("Further canonicalization of path '" + resultPath + "' failed.");
      }

      int i = resultPath.substring(0, begin).lastIndexOf(separator);

      if (i == -1) {
        i = 0; // zero sized substring
      }

      result.delete(i, end);
      resultPath = result.toString();
    }

    return resultPath;
  }

  ////////////////////////////////////////////////////////
  // Constructors.
  ////////////////////////////////////////////////////////

  public URI(String scheme, String authority, String path, String query, String reference) {
    /////////////////////////////////////////////////////////
    // Initialize instance variables.
    /////////////////////////////////////////////////////////

    authority_ = null;
    path_ = null;
    query_ = null;
    reference_ = null;

    /////////////////////////////////////////////////////////
    // URI scheme contains only allowed chars, else escaped.
    /////////////////////////////////////////////////////////

    if (scheme != null) {
      // Every component is escaped with its own set, and '%' is in none of them, so text passed
      // here should be unescaped; an existing "%20" would become "%2520".
      scheme_ = escape(scheme, SCHEME_CHARS_);
    }

    ////////////////////////////////////////////////////////
    // URI authority contains only allowed chars, else escaped.
    ////////////////////////////////////////////////////////

    if (authority != null) {
      authority_ = escape(authority, AUTHORITY_CHARS_);
    }

    ////////////////////////////////////////////////////////
    // URI path contains only allowed chars, else escaped.
    ////////////////////////////////////////////////////////

    if (path != null) {
      path_ = escape(path, PATH_CHARS_);
    }

    ////////////////////////////////////////////////////////
    // URI query contains only allowed chars, else escaped.
    ////////////////////////////////////////////////////////

    if (query != null) {
      query_ = escape(query, QUERY_CHARS_);
    }

    ////////////////////////////////////////////////////////
    // URI reference contains only allowed chars, else escaped.
    ////////////////////////////////////////////////////////

    if (reference != null) {
      // The fragment set includes whatever ADDITIONAL_REFERENCE_CHARS_ holds when this constructor
      // runs.
      reference_ = escape(reference, REFERENCE_CHARS_ + ADDITIONAL_REFERENCE_CHARS_);
    }
  }

  public URI(String uri) throws URIException {
    // initialize instance variables
    authority_ = null;
    path_ = null;
    query_ = null;
    reference_ = null;

    if (uri == null) {
      throw new NullPointerException("Argument 'uri' can not be null");
    }

    int i = 0;

    // The capacity is only a size hint for the escaped copy.
    java.lang.StringBuffer temp = new java.lang.StringBuffer((int)(uri.length() * 1.2));

    // escape spaces and all chars outside the printable US-ASCII range
    char ch;
    // Spaces become "%20", and printable ASCII, including '%', is copied so that existing escapes
    // survive. Any other char is escaped by URLEncoder as UTF-8, a surrogate pair as one
    // character.
    for (i = 0; i < uri.length(); i++) {
      ch = uri.charAt(i);
      if (ch == ' ') {
        temp.append("%20");
      } else if ((ch > 31) && (ch < 127)) {
        temp.append(ch);
      } else if (Character.isHighSurrogate(ch) && (i + 1 < uri.length())) {
        temp.append(java.net.URLEncoder.encode(uri.substring(i, i + 2), java.nio.charset.StandardCharsets.UTF_8));
        i++;
      } else {
        temp.append(java.net.URLEncoder.encode(String.valueOf(ch), java.nio.charset.StandardCharsets.UTF_8));
      }
    }

    uri = temp.toString();

    i = 0;

    // Test for scheme.
    scheme_ = parseComponent(uri, i, SCHEME_CHARS_);
    i = i + scheme_.length();
    if (scheme_.length() == 0) {
      // no scheme found
      if ((i < uri.length()) && (uri.charAt(i) == ':')) {
        // A ':' with no scheme characters before it, as in ":x", is rejected.
        throw new URIException("URI '" + uri + "' can not be parsed successfully.");
      }
      scheme_ = null;
    } else if ((i == uri.length()) || (uri.charAt(i) != ':')) {
      // no scheme found
      scheme_ = null;
      i = 0;
    } else {
      // skip over ':'
      i++;
    }

    // Test for authority.
    if (i <= (uri.length() - 2)) {
      if (uri.substring(i, i + 2).equals("//")) {
        // skip over //
        i = i + 2;
        authority_ = parseComponent(uri, i, AUTHORITY_CHARS_);
        i = i + authority_.length();
      }
    }

    // Test for path.
    path_ = parseComponent(uri, i, PATH_CHARS_);
    i = i + path_.length();

    // Test for query.
    if (i <= (uri.length() - 1)) {
      if (uri.substring(i, i + 1).equals("?")) {
        // skip over ?
        i++;
        // The query set allows '?' and '/' but not '#', so the query ends at the fragment marker.
        query_ = parseComponent(uri, i, QUERY_CHARS_);
        i = i + query_.length();
      }
    }

    // Test for reference.
    if (i <= (uri.length() - 1)) {
      if (uri.substring(i, i + 1).equals("#")) {
        // skip over #
        i++;
        reference_ = parseComponent(uri, i, REFERENCE_CHARS_ + ADDITIONAL_REFERENCE_CHARS_);
        i = i + reference_.length();
      }
    }

    // Any character left over fails the whole parse; in "a#b#c" the fragment stops at the second
    // '#'.
    if (i < uri.length()) {
      throw new URIException("URI '" + uri + "' can not be parsed successfully.");
    }
  }

  ////////////////////////////////////////////////////////
  // Protected Symbol definitions
  ////////////////////////////////////////////////////////

  // additional characters allowed in the fragment, can be modified by
  // setAdditionalFragmentChars
  protected static String ADDITIONAL_REFERENCE_CHARS_ = "";

  /**
   * Each set serves twice: parseComponent stops at the first character outside it, and escape
   * percent-encodes every character outside it.
   */
  protected static final String REFERENCE_CHARS_ = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" +
      "1234567890-_.!~*'()" + ";/?:@&=+$,";

  protected static final String QUERY_CHARS_ = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" +
      "1234567890-_.!~*'()" + ";/?:@&=+$,";

  /**
   * Like the query set but without '?', so a path ends where a query begins.
   */
  protected static final String PATH_CHARS_ = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" +
      "1234567890-_.!~*'()" + ";/:@&=+$,";

  /**
   * Without '/' and '?', an authority ends at the start of a path or query.
   */
  protected static final String AUTHORITY_CHARS_ = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" +
      "1234567890-_.!~*'()" + ";:@&=+$,";

  protected static final String SCHEME_CHARS_ = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" +
      "1234567890-_.!~*'()" + "+-.";

  ////////////////////////////////////////////////////////
  // Protected Symbol definitions
  ////////////////////////////////////////////////////////

  protected static final String RESERVED_ = ";/?:@&=+$,";

  /**
   * Every component set above begins with these same unreserved characters.
   */
  protected static final String UNRESERVED_ = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" +
      "1234567890-_.!~*'()";
}
