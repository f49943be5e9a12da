import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Holds a link split into a file name (text before the first '?') and name=value arguments from
 * the '&'-separated query.
 */
public class ArgStrVector {
	
	private String fileName = null;
	Hashtable hNameValue = new Hashtable();
	
	public ArgStrVector() {		
	}
	
	public ArgStrVector(String link) {
		String name = null;
		String value = null;
		// Reference comparison, so only the interned empty literal is caught here; other empty
		// strings reach the tokenizer and fail there.
		if (link == null || link == "") {
			throw new NoSuchElementException();
		} else {
			// Strip off the file name
			StringTokenizer question = new StringTokenizer(link, "?");
			fileName = question.nextToken();
						
			// A link with no '?', or a pair with no '=' value, throws here, leaving only the
			// arguments parsed so far.
			try {
				// Start the parameter list
				StringTokenizer ampersands = new StringTokenizer(question.nextToken(), "&");
				
				while (ampersands.hasMoreTokens()) {
					String pairs = ampersands.nextToken();
					StringTokenizer nameValue = new StringTokenizer(pairs, "=");
					name = nameValue.nextToken();
					value = nameValue.nextToken();
					// Each '%' escape is replaced by a space and its two hex digits dropped, so
					// "a%20b" becomes "a b"; a value starting with '%' keeps its first digits.
					// Fewer than two characters after a '%' are all dropped.
					StringTokenizer space = new StringTokenizer(value, "%");
					
					int iTokCount = space.countTokens();
					if (space.countTokens() > 1) {
						value = new String("");
						for (int i=0; i < iTokCount; i++) {
							if (i == 0) {
								value += space.nextToken() + " ";
							} else {
								String token = space.nextToken();
								value += token.substring(Math.min(2, token.length())) + " ";
							}
						}						
						value = value.trim();
					}					
					hNameValue.put(name, value);									
				}				
			} catch (NoSuchElementException e) {
				// No arguments
				return;
			}						
		}
	}
	
	public String getArgValue(String param) {
		return (String)hNameValue.get(param);
	}
	
	public void setArgValue(String param, String value) {
		hNameValue.put(param, value);
	}
	
	public boolean isArgPresent(String param) {
		return hNameValue.containsKey(param);
	}
	
	public boolean isEmpty() {
		return hNameValue.isEmpty();
	}
	
	public int getNumArgs() {
		return hNameValue.size();
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public String toString() {
		return hNameValue.toString();
	}
}
