// Stand-in for the maker's library: the CSS and scripts that a page links.
package eu.elsavel.web.dom.build;

import java.util.List;

public interface WebSoftwareBundle
{
	List<String> getCss();
	
	List<String> getPreJs();
	
	List<String> getPostJs();
}
