/*
 * Holds optional background and border colours and a border value for a PDF table cell, and copies
 * them onto a PdfPCell together with fixed padding and a minimum height.
 */
package com.adventnet.sym.adsm.common.webclient.export;

import com.lowagie.text.pdf.PdfPCell;

import java.awt.Color;

public class ADMPPDFCellProperties {
    
    Color borderColor;
    Integer thickness;
    Color backgroundColor;
    
     public Color getBackgroundColor() {
        return backgroundColor;
    }

   
    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    
    public Color getBorderColor() {
        return borderColor;
    }

    
    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }
  
    public Integer getThickness() {
        return thickness;
    }

    
    public void setThickness(Integer thickness) {
        this.thickness = thickness;
    }

    public  ADMPPDFCellProperties(){
        backgroundColor=null;
        borderColor = null;
        // The default border value is 0, so a default-built object turns cell borders off when
        // applied.
        thickness = 0;
    }
 
    public  ADMPPDFCellProperties(Color backgroundColor,Color borderColor,int thickness){
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        this.thickness = thickness;
    }
    
    public void applyProperties( PdfPCell cell ) {
        if(getBackgroundColor() != null){
            cell.setBackgroundColor(getBackgroundColor());
        }
        if(getBorderColor() != null){
            cell.setBorderColor(getBorderColor());
        }
        if(getThickness() != null){
            // setBorder takes a value naming which sides of the cell are drawn, so thickness is
            // applied as that side value.
            cell.setBorder(getThickness());
            
        }
        // Padding and the 20-point minimum height are set on every call, whatever the other
        // properties hold.
        cell.setPaddingTop(5F);
        cell.setPaddingRight(2F);//To set margin horizontal
        cell.setPaddingBottom(10F);
        cell.setPaddingLeft(2F);//To set margin horizontal
        cell.setMinimumHeight(20F);
    }
    
}
