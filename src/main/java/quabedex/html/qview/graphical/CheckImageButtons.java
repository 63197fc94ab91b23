/*
 * Generates the hidden form field and the browser script for an answer whose options are shown as
 * image pairs, one image for checked and one for unchecked. hiddenInputHtml emits the hidden input
 * named id+name, and the check function written by writeCheckScript reads and writes that same
 * input. writeCheckScript must be emitted before writeHoverScript or writeRowHoverScript, because
 * both read the image and value arrays it declares and call its check function. Those two methods
 * bind clicks in different ways: hoverScript by the cells' shared name attribute, rowHoverScript
 * by each image's parent cell.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;

import quabedex.base.LineBuffer;
import quabedex.base.Value;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.QuestionnaireView;

/** Produces Javascript code and form elements for buttons and other elements
 * based on pairs of images that display different states (e.g. check buttons, checkboxes or flip buttons)
 *
 */
final class CheckImageButtons extends HTMLGJSHelper {

	/**
	 * Name of the generated click handler; for id "q7" it is "markChecked_q7", so each question
	 * gets its own function on the page.
	 */
	private String checkFunctionName;
	
	CheckImageButtons(String id,String name,String alias,HashMap<Integer, String> labelsByIndex,
						HashMap<Integer, String> labelNames,HashMap<Integer, String> labelTitles,int labelCount)
	{
		this.id = id;		
		this.name = name;
		this.alias = alias;
		this.labelsByIndex = labelsByIndex;
		this.labelNames = labelNames;
		this.labelTitles = labelTitles;
		this.labelCount = labelCount;
		// The generated script auto-submits the form after a selection only when this is true; it
		// starts false here.
		multiSelect = false;
		script = "";
		checkFunctionName = "markChecked_"+this.id;
		initNames();
	}
	
	public final String hiddenInputHtml(Value value)
	{		
		String hName = id + name;		
		// A missing value leaves the field empty; otherwise the value is truncated to an int, so
		// 3.0 is written as "3".
		String vs = value.isMissing()?"":(((int) value.value) + "");
		return "<input type=\"hidden\" name=\""+hName+"\" id=\""+hName
		+"\" value=\""+vs+"\">";
	}
	

	
	public final void writeCheckScript(LineBuffer s)
	{						
		s.addLine("    var " + idName + " = n++;");
		
		// When labelCount is positive the question starts unanswered, so the flag is false until a
		// choice is made; with zero labels it is satisfied from the start.
		if(labelCount>0){
			s.addLine("    minValuesReached["+idName+"] = false;");
		}
		else{
			s.addLine("    minValuesReached["+idName+"] = true;");
		}
		
		s.addLine("    var " + checkedButtonName + " = new Array();");
		s.addLine("    var " + uncheckedButtonName + " = new Array();");
						
		// Entries of labelsByIndex fill the checked-image array, keyed by label index; a null
		// source falls back to the default checked image. HashMap order does not matter because
		// each entry is assigned by its explicit index.
		for(Integer labelIndex : labelsByIndex.keySet())
		{
			String src = labelsByIndex.get(labelIndex);
			
			if(src==null){
				src = "./media/def_button_checked.gif";
			}
			else{
				src = alias + src;
			}
			
			s.addLine("    " + checkedButtonName + "[" + labelIndex + "] = new Image(); "+
					checkedButtonName+ "[" + labelIndex + "].src = \""+src+"\";");
		}
		
		// Same as above for labelNames, which supply the unchecked images.
		for(Integer labelName : labelNames.keySet())
		{
			String src = labelNames.get(labelName);
			
			if(src==null){
				src = "./media/def_button_unchecked.gif";
			}
			else{
				src = alias + src;
			}
			
			s.addLine("    " + uncheckedButtonName + "[" + labelName + "] = new Image(); "+
					uncheckedButtonName+ "[" + labelName + "].src = \""+src+"\";");
		}
		
		String a1 = "    var " + imgIdsName + " = new Array(";
		String a2 = "    var " + lvaluesName + " = new Array(";
		String a3 = "    var " + checkedName + " = new Array(";
		
		// Only NORMAL labels go into the three parallel arrays, so position i in the id, value and
		// checked arrays always describes the same label.
		for(GraphicalLabel l : labels)
		{
			if(l.type == LabelType.NORMAL)
			{
				a1 += "\"" + l.id + "\", ";
				a2 += "\"" + l.value + "\", ";
				a3 += l.checked + ", ";
			}
		}
		
		// With no NORMAL label appended "new Array(" would stay open; otherwise the trailing ", " is
		// replaced to close the literal, e.g. ("a", "b", ) becomes ("a", "b").
		if(!a3.endsWith(", ")){
			a1 += ");";
			a2 += ");";
			a3 += ");";
		}
		else{
			a1 = a1.replaceAll(", $",");");
			a2 = a2.replaceAll(", $",");");
			a3 = a3.replaceAll(", $",");");
		}
		
		s.addLine(a1);
		s.addLine(a2);
		s.addLine(a3);
		
		// The generated function toggles a single selection. If the clicked image already shows
		// its checked source, the click clears the choice. Otherwise every image is first reset to
		// unchecked, the clicked one is set to checked, and the hidden input takes val.
		s.addLine("    function "+checkFunctionName+"(imgId, val){");
		s.addLine("      var hInp = document.getElementById(\""+id+name+"\")");
		s.addLine("      var uncheck = document.getElementById(imgId).src == " +
				checkedButtonName + "[val].src;");
		s.addLine("      for(var i=0; i<"+imgIdsName+".length; i++){");
		s.addLine("        document.getElementById("+imgIdsName+"[i]).src = "+
				uncheckedButtonName+"["+lvaluesName+"[i]].src;");
		s.addLine("      }");
		
		// The flag is reset before the check below, so a cleared choice leaves a required question
		// unmet.
		if(labelCount > 0){
			s.addLine("      minValuesReached["+idName+"] = false;");
		}
		
		s.addLine("      hInp.value = '';");
		s.addLine("      if(!uncheck){");
		s.addLine("        document.getElementById(imgId).src = " +
				checkedButtonName + "[val].src;");
		s.addLine("        hInp.value = val;");
		s.addLine("        minValuesReached["+idName+"] = true;");
		s.addLine("      }");
		s.addLine("      handleContinueButton();");
		
		// Submits as soon as a value is set; clearing a choice leaves hInp empty, so the form is
		// not submitted.
		if(multiSelect){
			// automatic submit
			s.addLine("      if(hInp.value.length > 0){");
			s.addLine("        submitForm(document.forms[0]);");
			s.addLine("      }");
		}
		
		s.addLine("    }");
		s.addLine("");
		// Restores the flag on page load when any image already shows its checked source. The
		// try/catch skips ids that have no element on the page.
		s.addLine("    function "+initName+"(){");
		s.addLine("      for(var i=0; i<"+imgIdsName+".length; i++){");
		s.addLine("        try{");
		s.addLine("          if(document.getElementById("+imgIdsName+"[i]).src == " +
				checkedButtonName + "[" + lvaluesName + "[i]].src){");
		s.addLine("            minValuesReached["+idName+"] = true;");
		s.addLine("          }");
		s.addLine("        }catch(e){;}");
		s.addLine("      }");
		s.addLine("    }");
		s.addLine("");
		s.addLine("    function "+startupName+"(){");
		s.addLine("      "+initName+"();");
		s.addLine("    }");		
	}
	
	public final void writeHoverScript(LineBuffer s)
	{
		s.addLine("  <script type=\"text/javascript\">");
		// Sets each image from its checked flag, so the initial display matches the state written
		// by writeCheckScript.
		s.addLine("    for(var i=0; i<"+imgIdsName+".length; i++){");
		s.addLine("      var idx = "+lvaluesName+"[i];");
		s.addLine("      var bSrc = ("+checkedName+"[i])?"+
				checkedButtonName+"[idx].src:"+uncheckedButtonName+"[idx].src;");
		s.addLine("      $(\"#\"+"+imgIdsName+"[i]).attr('src', bSrc);");
		s.addLine("    }");
		
		// Adds a numbered row class that cycles through the columns; with columns 3 the suffixes
		// run 1, 2, 3, 1, 2, ...
		if(columns > 0)
		{
			// row class markers cycling every N entries
			s.addLine("    for(var i=0; i<"+lvaluesName+".length; i++){");

			s.addLine("      $('[name=\"id_"+id+"' +"+
					lvaluesName+"[i]+ '\"]').addClass(\"" +
					QuestionnaireView.cssClassesToString(CSSClass.QROWCLASS) + "\"+(i%"+columns+"+1));");
			s.addLine("    }");
		}
		
		// highlighting
		s.addLine("    $('."+id+"."+
				QuestionnaireView.cssClassesToString(CSSClass.QBUTTONCELL) + "').each( function(index){");
		// Cells carrying the checkable class take the click binding when any exist; otherwise
		// every cell with the same name does. Open cells are excluded from both sets.
		s.addLine("      var checkables = $('[name=\"'+$(this).attr(\"name\")+'\"]').filter('." +
				QuestionnaireView.cssClassesToString(CSSClass.CHECKABLE) + "').not('." +
				QuestionnaireView.cssClassesToString(CSSClass.QOPENCELL) + "');");
		s.addLine("      var equalNames = $('[name=\"'+$(this).attr(\"name\")+'\"]').not('." +
				QuestionnaireView.cssClassesToString(CSSClass.QOPENCELL) + "');");
				
		s.addLine("      $.each(equalNames, function() {");
		s.addLine("        $(this).mouseover( function(){");
		s.addLine("          $('[name=\"'+$(this).attr(\"name\")+'\"]').addClass(\"" +
				QuestionnaireView.cssClassesToString(CSSClass.QHIGHLIGHT) + "\");");
		s.addLine("        }).mouseout( function(){");
		s.addLine("          $('[name=\"'+$(this).attr(\"name\")+'\"]').removeClass(\"" +
				QuestionnaireView.cssClassesToString(CSSClass.QHIGHLIGHT) + "\");");
		s.addLine("        });");
		s.addLine("      });");
		// Markierung / Auswahl
		s.addLine("      if(checkables.length > 0){ equalNames = checkables; }");
		s.addLine("      $.each(equalNames, function() {");
		s.addLine("        $(this)."+mouseEvent+"( function(){");
		// kopplung von bildbutton-id und radiobutton-id ueber attribut name in zelle (bzw. radiobutton vor diesem)
		
		s.addLine("          var bid = $(this).attr(\"name\").replace('id_"+id+"', 'id_"+id+"_bi');");
		s.addLine("          var label = $(this).attr(\"name\").replace('id_"+id+"', '');");
		s.addLine("          "+checkFunctionName+"(bid, label);");
		// Any extra script runs after the check function on each click.
		if(script.length() > 0){
			s.addLine("          "+script);	
		}
		
		s.addLine("        });");
		s.addLine("      });");
		s.addLine("    });");

		if(!labelTitles.isEmpty())				
		{
			// preview for images
			s.addLine("    var "+previewButtonName+" = new Array();");
			
			for(Integer labelIndex : labelTitles.keySet())								
			{
				String src = labelTitles.get(labelIndex);
				
				// A null title source stays null, so that label gets no preview image and no mouse
				// handlers.
				if(src == null){
					src = null;
				}
				else{
					src = alias + src;
				}
									
				if(src != null)
				{
					s.addLine("    "+previewButtonName+"[" + labelIndex + "] = new Image(); "+
							previewButtonName+ "[" + labelIndex + "].src = \""+src+"\";");
					
					// Uses the same "id_<id>_bi<index>" pattern that the click handler derives, so
					// the preview attaches to that label's image.
					String btnId = "id_"+ id + "_bi" + labelIndex;
					
					s.addLine("    $(\"#"+btnId+"\").mouseover(function(event) {");
					s.addLine("      mouseOverPreview(event, \""+src+"\");");
					s.addLine("    }).mouseout(function(){");
					s.addLine("      mouseOutPreview('mouseOverLayer');");
					s.addLine("    });");
				}
			}
		}
		
		s.addLine(GraphicalTools.wrapScript(startupName));
		s.addLine("  </script>");
	}
	
	public final void writeRowHoverScript(LineBuffer s)
	{
		s.addLine("  <script type=\"text/javascript\">");
		s.addLine("    for(var i=0; i<"+imgIdsName+".length; i++){");
		s.addLine("      var idx = "+lvaluesName+"[i];");
		s.addLine("      var bSrc = ("+checkedName+"[i])?"+
				checkedButtonName+"[idx].src:"+uncheckedButtonName+"[idx].src;");
		s.addLine("      $(\"#\"+"+imgIdsName+"[i]).attr('src', bSrc);");
		// row highlighting + click event
		s.addLine("      $(\"#\"+"+imgIdsName+"[i]).parent()");
		s.addLine("        .mouseover( function(){");
		s.addLine("          $(this).addClass(\"" + QuestionnaireView.cssClassesToString(CSSClass.QHIGHLIGHT) + "\");");
		// With row granularity the highlight also spreads to sibling cells, except spacing, text
		// label, text item and header cells.
		if(granularity.equals("row")){
			s.addLine("          $(this).siblings().not('." + 
					QuestionnaireView.cssClassesToString(CSSClass.QGRIDSPACING) + ", ." +
					QuestionnaireView.cssClassesToString(CSSClass.QTEXTLABELCELL) + ", ."+ 
					QuestionnaireView.cssClassesToString(CSSClass.QTEXTITEMCELL) + ", ."+
					QuestionnaireView.cssClassesToString(CSSClass.QGRIDHEADER) + "').addClass(\"" +
					QuestionnaireView.cssClassesToString(CSSClass.QHIGHLIGHT) + "\");");
		}
		s.addLine("        })");
		s.addLine("        .mouseout( function(){");
		s.addLine("          $(this).removeClass(\"" + QuestionnaireView.cssClassesToString(CSSClass.QHIGHLIGHT) + "\");");
		if(granularity.equals("row")){
			s.addLine("          $(this).siblings().not('." +
					QuestionnaireView.cssClassesToString(CSSClass.QGRIDSPACING) + ", ." + 
					QuestionnaireView.cssClassesToString(CSSClass.QTEXTLABELCELL) + ", ."+
					QuestionnaireView.cssClassesToString(CSSClass.QTEXTITEMCELL) + ", ."+ 
					QuestionnaireView.cssClassesToString(CSSClass.QGRIDHEADER) + "').removeClass(\"" +
					QuestionnaireView.cssClassesToString(CSSClass.QHIGHLIGHT) + "\");");
		}
		s.addLine("        })");
		s.addLine("        ."+mouseEvent+"( function(){");

		s.addLine("          var bid = $(this).children('img').attr(\"id\");");
		// The greedy regex keeps only the text after the last underscore of the image id, e.g.
		// "img_4" gives "4".
		s.addLine("          var label = bid.replace(/.*_/, '');");
		s.addLine("          "+checkFunctionName+"(bid, label);");
		if(script.length() > 0)
		{
			s.addLine("          "+script);	
		}
		
		s.addLine("        }");
		s.addLine("      );");
		s.addLine("    }");

		s.addLine(GraphicalTools.wrapScript(startupName));
		s.addLine("  </script>");
	}
}
