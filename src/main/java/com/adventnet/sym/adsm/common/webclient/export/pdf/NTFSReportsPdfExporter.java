/*
 * Renders grouped report data into a PDF. exportreport stores the inputs, runs the inherited
 * initialize, page handler and logo/title steps, and then updateDocument emits one boxed section
 * per entry of dataSource.data. Each entry is a list whose first element is its heading and whose
 * other elements describe sub-reports. Each sub-report that yields rows becomes a heading plus a
 * bordered table inside the section's box. Layout comes from subReportTableProps, keyed by the
 * sub-report's query name, and cell values come from the data source.
 */
package com.adventnet.sym.adsm.common.webclient.export.pdf;

import com.adventnet.sym.adsm.common.webclient.export.ADMPPDFCellProperties;
import com.adventnet.sym.adsm.common.webclient.reports.GroupResultRowsJRDataSource;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class NTFSReportsPdfExporter extends ReportsPdfExporter {
    
    /**
     * Loaded at the start of updateDocument and reused by every access-mask cell that shows it.
     */
    private Image allowImg;
    private Image denyImg;
    /**
     * Maps a query name to a Hashtable with heading, colWidths and columns. The two lists are
     * modified in place when a serial column is added.
     */
    protected Hashtable subReportTableProps;
    private GroupResultRowsJRDataSource dataSource;    

	public NTFSReportsPdfExporter(String filename) {
		this.filename = filename;
	}
    
    public NTFSReportsPdfExporter() {		
	}
    
	/**
	 * Returns the page count; an error is rethrown to the caller. The document and writer are
	 * closed either way.
	 */
	public int exportreport(GroupResultRowsJRDataSource dataSource,Map inputParams,Hashtable subReportTableProps) throws Exception {
	    int pagesCount = 0;
	    try{	      
	        this.inputParams = inputParams;
	        this.dataSource = dataSource;
	        this.subReportTableProps = subReportTableProps;
	        // The inherited setup steps run before updateDocument, which adds content to doc.
	        initialize();
	        initPageHandler();
            addLogoAndTitle();
            updateDocument();
            // Read before the finally block closes the writer.
            pagesCount = writer.getPageNumber();
        }catch(Exception e){
            e.printStackTrace();
            // Failures from updateDocument arrive wrapped in RuntimeException and are rethrown
            // unchanged.
            throw e;
        }finally{
            if(doc!=null){
                doc.close();}
            if(writer!=null){
                writer.close();}                
        }
        return pagesCount;  
    }

	
	@Override
	public PdfPCell getCell(Paragraph cellContent) {
		// Default styling: no background and a gray box border.
		return getCell(cellContent, new ADMPPDFCellProperties(null, Color.GRAY, Rectangle.BOX));
	}

	
	@Override
    public PdfPCell getCell(Paragraph cellContent,ADMPPDFCellProperties cellProperties) {
        PdfPCell cell = new PdfPCell();
        if(cellProperties!=null){
            cellProperties.applyProperties(cell);            
        }else{
            new ADMPPDFCellProperties(null, Color.GRAY, Rectangle.BOX);
        }
        // Set after applyProperties, so every cell ends with a 0.5 point border.
        cell.setBorderWidth(0.5f);      
        cell.addElement(cellContent);
        // Content is added with addElement, so the run direction is set on the cell's column.
        cell.getColumn().setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
        return cell;
    }
	
	
    /**
     * Called only after getSubReportTable built a table for the same list head, so it uses the
     * same name lookup.
     */
    private String getSubReportTableHeading(ArrayList list) throws Exception {
        Hashtable subReport = (Hashtable) list.get(0);
        Hashtable subReportData = (Hashtable)  subReport.get("QueryProps");
        Hashtable subReportTableProp = (Hashtable) subReportTableProps.get((String)subReportData.get("name"));
        return (String) subReportTableProp.get("heading");
    }

    
    private PdfPTable getSubReportTable(ArrayList list) throws Exception {
        Hashtable subReport = (Hashtable) list.get(0);
        Hashtable subReportData = (Hashtable)  subReport.get("QueryProps");
        String uniqueColumn  = (String) subReport.get("UniqueColumn");
        Hashtable resultProps = dataSource.getResultRowData(subReportData,uniqueColumn);

        // A sub-report without result data yields null, and updateDocument then adds neither
        // heading nor table for it.
        if(resultProps == null || resultProps.isEmpty()){
            return null;
        }


        Hashtable resultHash =  (Hashtable)resultProps.get("resultHash"); 
        ArrayList rowIdList  =   (ArrayList)resultProps.get("rowIdList");
        Hashtable rowIdVsObjectGuid  = (Hashtable)resultProps.get("rowIdVsObjectGuid");


        if(resultHash == null || resultHash.isEmpty()){
            return null;
        }

        Hashtable subReportTableProp = (Hashtable) subReportTableProps.get((String)subReportData.get("name"));
        ArrayList colWidths = (ArrayList) subReportTableProp.get("colWidths");
        ArrayList columns = (ArrayList) subReportTableProp.get("columns");        

        // The check stops the serial column from being prepended twice. colWidths and columns live
        // in subReportTableProps and persist across calls for the same query name.
        if(showSerialNumber && !columns.contains(rb.getString("admp.reports.common.export.Serial_no"))){
            colWidths.add(0, 50f);
            columns.add(0,rb.getString("admp.reports.common.export.Serial_no"));
        }


        boolean isFixedExportWidth = inputParams.get("isFixedExportWidth")!=null? (Boolean)inputParams.get("isFixedExportWidth"):false;           

        // Widths are relative; for example, 50, 100 and 150 give the columns one sixth, one third
        // and one half of the full width set below.
        float tableColwidths[]= new float[colWidths.size()];
        int columnCount = 0;
        for(columnCount=0;columnCount< colWidths.size();columnCount++){
            tableColwidths[columnCount]=(Float)colWidths.get(columnCount);
        }

        //creating table
        PdfPTable table = new PdfPTable(tableColwidths);
        // With split-late, a row that does not fit moves to the next page and is split only if it
        // is taller than a whole page.
        table.setSplitRows(true);
        table.setSplitLate(true);         
        table.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);

        // adding table columns
        for(int i=0;i<columns.size();i++){
            String colName =(String) columns.get(i);
            table.addCell(getCell(getParagraph(colName), new ADMPPDFCellProperties(Color.LIGHT_GRAY, Color.GRAY, Rectangle.BOX)));
        }

        ArrayList resultList = new ArrayList();
        ArrayList result = new ArrayList();
        Hashtable multipleValuesHash = new Hashtable();        
        ArrayList attrList = (ArrayList)subReportData.get("attr");

        //Adding table data
        int serialNumber = 1;
        // rowIdList fixes the output order. resultHash holds, for each row id, a list whose first
        // element is that row's values.
        for(int i=0;i<rowIdList.size();i++){
            Object rowId = rowIdList.get(i);
            resultList = (ArrayList) resultHash.get(rowId);
            // Removing the entry takes the values out of resultHash, so the same data cannot be
            // rendered twice.
            result = (ArrayList) resultList.remove(0); 

            // multipleValuesHash stays empty when this row has no object GUID.
            multipleValuesHash = new Hashtable();
            if(rowIdVsObjectGuid.get(rowId) != null){
                multipleValuesHash = (Hashtable)dataSource.getMultipleValuesSids().get(rowIdVsObjectGuid.get(rowId));
            }
            // Serial numbers restart at 1 for each sub-report table.
            if(showSerialNumber){
                table.addCell(getCell(getParagraph(serialNumber + "",null), new ADMPPDFCellProperties(null, Color.GRAY, Rectangle.BOX)));
                serialNumber++;
            }

            for(int j=0;j<attrList.size();j++){
                String value = "";
                Properties attribProp = (Properties) attrList.get(j);
                String columnName = (String) attribProp.get("ATTRIB_COLUMN_NAME");
                String disName=    rb.getString((String) attribProp.get("ATTRIB_DISP_NAME"));  
                // Relational attributes read their values from multipleValuesHash by attribute id
                // and consume nothing from result. Every other attribute takes the next entry of
                // result, so result must list those attributes in attrList order.
                if(((Integer)attribProp.get("RELATIONAL_TYPE")).intValue() != 0){
                    //This is Relational Attributes Table

                    ArrayList values = (ArrayList) multipleValuesHash.get((Integer)attribProp.get("ATTRIB_ID"));

                    if(values != null)
                    {
                        // Joins the values with "; "; for example, a and b give "a; b".
                        StringBuilder sb = new StringBuilder();
                        for(int k=0 ; k<values.size() ; k++)
                        {
                            if( sb.length() != 0 )
                            {
                                sb.append("; ");
                            }
                            sb.append(values.get(k));
                        }
                        value = sb.toString();
                        // With showHyphen false, a bare "-" becomes empty; with it true, an empty
                        // join becomes "-". When there are no values at all, the cell stays empty
                        // in both cases.
                        if(!showHyphen && value.equals("-")){
                            value = "";
                        } else if (showHyphen && value.isEmpty()) {
                            value = "-";
                        }                        
                    }                    
                }else{
                    Object val = result.remove(0);
                    if(val != null){
                        value = val.toString();
                        // trim() lets a value of only spaces count as blank and " - " count as a
                        // hyphen.
                        if(!showHyphen && value.trim().equals("-")){
                            value = "";
                        } else if (showHyphen && value.trim().isEmpty()) {
                            value = "-";
                        }
                    }else{
                        if(showHyphen){
                            value = "-";
                        } else{
                            value = "";
                        }
                    }
                }

                // In access mask columns, "1" shows the allow icon and "0" the deny icon. Any
                // other value, including "-" or empty, is shown as text.
                if(columnName.startsWith("ACCESS_MASK_")) {

                    if(value.equals("1")){
                        // The same Image instance is scaled to fit 10 by 10 points for each cell
                        // that uses it.
                        allowImg.scaleToFit(10, 10);
                        PdfPCell imgCell = new PdfPCell();
                        imgCell.setBorderColor(Color.GRAY);
                        imgCell.addElement(allowImg);
                        imgCell.setPaddingTop(8);
                        table.addCell(imgCell);
                    }else if(value.equals("0")){
                        denyImg.scaleToFit(10, 10);
                        PdfPCell imgCell = new PdfPCell();
                        imgCell.setBorderColor(Color.GRAY);
                        imgCell.addElement(denyImg);
                        imgCell.setPaddingTop(8);
                        table.addCell(imgCell); 
                    }else{
                        table.addCell(getCell(getParagraph(value,null), new ADMPPDFCellProperties(null, Color.GRAY, Rectangle.BOX )));
                    }


                }else{                    
                    boolean isFixedLength = isFixedExportWidth || Integer.valueOf(value.length()).floatValue() > (Float)colWidths.get(columns.indexOf(disName));
                    table.addCell(getCell(getParagraph(value,null),new ADMPPDFCellProperties(null, Color.GRAY, Rectangle.BOX)));                   
                }
            }           
        } 

        // Fills any unfinished last row with default cells.
        table.completeRow();
        table.setSpacingAfter(10.0f);
        return table;
    }
    
    private void updateDocument() {
        try {
        	// Icons are looked up under product.home, or under server.home when that property is
        	// unset.
        	String productHome = System.getProperty("product.home");
            if( productHome == null ){ productHome = System.getProperty("server.home"); }
            String allowIcn=productHome+File.separator+"webapps"+File.separator+"adsm"+File.separator+"images"+File.separator+"Allow1.png";
            String denyIcn=productHome+File.separator+"webapps"+File.separator+"adsm"+File.separator+"images"+File.separator+"Deny.png";
            allowImg = Image.getInstance(allowIcn);
            denyImg = Image.getInstance(denyIcn);
            for(int index = 0 ; index < dataSource.data.size() ; index++){
    			
                PdfPTable headerTable = null;
                PdfPCell headerTableCell = null;
                Paragraph headertext = null;
                PdfPCell cell = null;
                Paragraph subTabReportHeading = null;

                ArrayList list = (ArrayList) dataSource.data.get(index);
                // The heading is removed here and the loop below removes each sub-report in turn,
                // so every group list is empty afterwards.
                String tableHeading = (String) list.remove(0);
			
                // A one-column table: a gray heading row, then one cell holding all of the group's
                // sub-report tables.
                headerTable = new PdfPTable(new float[] {pageWidth - 40.0f });
            	headerTable.setSplitRows(true);
                // With split-late off, the large content cell starts on the current page and
                // breaks across pages rather than moving whole to the next page.
                headerTable.setSplitLate(false); 
                headerTable.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
                headerTable.setWidthPercentage(100f);
                headerTable.setHorizontalAlignment(Element.ALIGN_LEFT);
                headertext = new Paragraph(tableHeading, getFont(boldFont, 10, Color.WHITE));
                cell = getCell(headertext,new ADMPPDFCellProperties(Color.GRAY, Color.GRAY, Rectangle.BOX));
                headerTable.addCell(cell);

                headerTableCell = new PdfPCell();   
                // Both getSubReportTable and getSubReportTableHeading read element 0, so the head
                // is removed only after both have used it.
                while(list.size() !=0){
                    PdfPTable table = getSubReportTable(list);
                    if(table != null ){
                        subTabReportHeading =getParagraph(getSubReportTableHeading(list));
                        subTabReportHeading.setSpacingAfter(10.0f);
                        headerTableCell.addElement(subTabReportHeading);
                        headerTableCell.addElement(table);                        
                    }
                    list.remove(0);
                }

                headerTableCell.setBorder(Rectangle.BOX);
                headerTableCell.setBorderColor(Color.GRAY);

                headerTableCell.setPaddingTop(10.0f); 
                headerTableCell.setPaddingBottom(10.0f);
                headerTableCell.setPaddingRight(20.0f);
                headerTableCell.setPaddingLeft(20.0f);

                headerTable.addCell(headerTableCell);


                headerTable.setSpacingAfter(10.0F);
                headerTable.setSpacingBefore(10.0F);
                doc.add(headerTable);
            } //outer for ends
        }catch (Exception e) {
            e.printStackTrace();
            // Wrapped in an unchecked exception so it reaches exportreport, whose finally block
            // closes the document and writer.
            throw new RuntimeException(e);
        }
    }
}
