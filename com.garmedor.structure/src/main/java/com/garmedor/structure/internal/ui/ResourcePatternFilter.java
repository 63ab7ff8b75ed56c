package com.garmedor.structure.internal.ui;

import com.garmedor.Relation;
import com.garmedor.interfaces.IDeltaFilter;
import com.garmedor.interfaces.IDiffModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.structure.ui.DiffViewLabelProvider;
import com.ibm.icu.text.BreakIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.ui.internal.misc.StringMatcher;

public class ResourcePatternFilter implements IDeltaFilter
{
  private StringMatcher matcher;

  /**
   * Extracts the words from the given string. A word is a sequence of characters of the same class.
   * Characters classes include Unicode numerics, letters and ideographs etc.
   *
   * @param string is the string, which shall be splitted into its words.
   * @return the words extracted from the given string.
   */
  private String[] getWords(String string)
  {
    List<String> words = new ArrayList<String>();
    // Only segments that start with a letter or digit are kept, so spaces and punctuation between
    // words are dropped. For example, "Read Me" gives "Read" and "Me".
    BreakIterator iterator = BreakIterator.getWordInstance();

    iterator.setText(string);
    int current = iterator.first();
    // Stopping at string.length() keeps charAt inside the string when the last boundary is the end
    // of the text.
    while (current != BreakIterator.DONE && current < string.length()) {
      int next = iterator.following(current);
      if (next == BreakIterator.DONE) {
        next = string.length();
      }
      if (Character.isLetterOrDigit(string.charAt(current))) {
        words.add(string.substring(current, next));
      }
      current = next;
    }
    return words.toArray(new String[words.size()]);
  }

  public boolean isLeafMatch(Object node)
  {
    return select((IDiffNode) node);
  }

  private boolean match(String name)
  {
    if (matcher == null)
      return true;
    return matcher.match(name);
  }

  @Override
  public boolean select(Delta delta)
  {
    final IDiffNode node = (IDiffNode) delta;

    final IDiffModel model = node.model();
    if (model == null) {
      return false;
    }

    // A null or empty pattern leaves matcher null, so every node that has a model passes.
    if (matcher == null) {
      return true;
    }

    // A node passes if its label on any role of the comparison matches.
    for (Role role : (Set<Role>) (Set) Relation.roles(model.isThreeWay())) {
      String text = DiffViewLabelProvider.getText(role, node);
      if (wordMatches(text)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets the pattern, which the node names are matched against.
   *
   * @param searchPattern
   *            the given pattern
   */
  public void setPattern(String searchPattern)
  {
    if (searchPattern == null || searchPattern.equals("")) //$NON-NLS-1$
      matcher = null;
    else {
      // match at start of the name, anything may follow
      searchPattern = searchPattern + '*';
      // Case is ignored and wildcards in the user's pattern are honoured; with the trailing '*',
      // "rea" matches "ReadMe".
      matcher = new StringMatcher(searchPattern, true, false);
    }
  }

  protected boolean wordMatches(String text)
  {
    if (text == null){
      return false;
    }

    // The whole label is tried first, then each word, so a prefix of any word also matches: "Me"
    // matches "Read Me".
    if (match(text))
      return true;

    String[] words = getWords(text);
    for (String word : words) {
      if (match(word)) {
        return true;
      }
    }
    return false;
  }

}
