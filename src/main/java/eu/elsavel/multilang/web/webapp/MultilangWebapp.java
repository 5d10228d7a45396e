/*
 * Builds the page in the browser and turns it into a server-side DataTables grid that loads its
 * rows from ajax/searchWord. The table header gets two rows: the column names, and for each column
 * a text input and a select of exact, contains or regex. The HTML must be set before createGrid
 * and the element lookups, because both find their elements by the ids grid, value<i> and type<i>
 * written here. Each input or select event sends that column's value and type as one JSON string
 * in the column search, and then redraws the grid.
 */
package eu.elsavel.multilang.web.webapp;

import org.teavm.jso.JSBody;
import org.teavm.jso.JSObject;
import org.teavm.jso.dom.events.EventListener;
import org.teavm.jso.dom.html.HTMLDocument;
import org.teavm.jso.dom.html.HTMLInputElement;
import org.teavm.jso.dom.html.HTMLSelectElement;

/**
 * The browser side, compiled to JavaScript by TeaVM: a DataTables grid that pages through
 * ajax/searchWord, with a text filter and a match type on each column. The column order is the
 * one of ajax.constructQuery.
 */
public class MultilangWebapp
{
	protected static final String[] COLUMNS = {"English", "package", "language", "translation", "file"};
	
	public static void main(String[] args)
	{
		HTMLDocument doc = HTMLDocument.current();
		StringBuilder sb = new StringBuilder("<table id=\"grid\" class=\"table table-sm\"><thead><tr>");
		for(String c:COLUMNS)
		{
			sb.append("<th>").append(c).append("</th>");
		}
		sb.append("</tr><tr>");
		for(int i=0;i<COLUMNS.length;i++)
		{
			sb.append("<th><input id=\"value"+i+"\" class=\"form-control form-control-sm\">");
			sb.append("<select id=\"type"+i+"\" class=\"form-control form-control-sm\"><option>exact</option><option>contains</option><option>regex</option></select></th>");
		}
		doc.getBody().setInnerHTML(sb.append("</tr></thead></table>").toString());
		
		JSObject grid = createGrid();
		for(int i=0;i<COLUMNS.length;i++)
		{
			// The lambda cannot capture the loop variable i, so each pass copies it into its own
			// local.
			int column = i;
			HTMLInputElement value = (HTMLInputElement) doc.getElementById("value"+i);
			HTMLSelectElement type = (HTMLSelectElement) doc.getElementById("type"+i);
			// The listener reads both the value and the type when the event fires, so typing or
			// changing the select always sends the current pair, e.g.
			// {"value":"Bon","type":"contains"}.
			EventListener<?> search = (e)->search(grid, column, value.getValue(), type.getValue());
			value.addEventListener("input", search);
			type.addEventListener("change", search);
		}
	}
	
	/**
	 * The dom string 'lrtip' leaves out DataTables' global search box, so only the per-column
	 * filters search, and ordering false stops the grid from sending sort requests.
	 */
	@JSBody(script = "return $('#grid').DataTable({serverSide: true, processing: true, ordering: false, dom: 'lrtip', ajax: 'ajax/searchWord'});")
	protected static native JSObject createGrid();
	
	@JSBody(params = {"grid", "column", "value", "type"}, script = "grid.column(column).search(JSON.stringify({value: value, type: type})).draw();")
	protected static native void search(JSObject grid, int column, String value, String type);
}
