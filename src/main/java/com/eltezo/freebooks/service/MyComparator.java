/*
 * Orders TorrentData records by size, seed count or date for sorting, with the field and direction
 * fixed at construction and matched without regard to case. Sizes are parsed from text into a
 * common unit before comparing, and seeds are parsed as integers. A field or direction that is not
 * recognised makes every pair compare as equal, which leaves a stable sort's input order
 * unchanged.
 */
package com.eltezo.freebooks.service;

import java.util.Comparator;

public class MyComparator implements Comparator<TorrentData> {

    /**
     * Field to sort on: "size", "seed" or "date".
     */
    String parameter;
    /**
     * Either "ascending" or "descending"; it is ignored for "seed".
     */
    String order;
    public MyComparator(String parameter, String order){
        this.parameter = parameter;
        this.order = order;
    }
    @Override
    public int compare(TorrentData o1, TorrentData o2) {
        if(parameter.equalsIgnoreCase("size")){
            Double size1, size2;
            if(order.equalsIgnoreCase("ascending")){
                // GiB and GB both count as 1024 of the plain unit, and a size with no unit marker
                // is taken as already in that unit.
                if(o1.getSize().contains("GiB") || o1.getSize().contains("GB")){
                    // Keeps only digits and dots, so "1.5 GiB" becomes 1.5, scaled by 1024 to 1536
                    // to match megabyte sizes; kilobyte sizes are divided by 1024. A string with no
                    // number throws NumberFormatException.
                    size1 = Double.parseDouble(o1.getSize().replaceAll("[^\\d.]", "").trim())*1024;
                }else if(o1.getSize().contains("KiB") || o1.getSize().contains("KB")){
                    size1 = Double.parseDouble(o1.getSize().replaceAll("[^\\d.]", "").trim())/1024;
                }else{
                    // Grouping commas are stripped too, so "1,024 MiB" parses as 1024, while a
                    // string with two dots, such as "1.2.3", fails to parse.
                    size1 = Double.parseDouble(o1.getSize().replaceAll("[^\\d.]", "").trim());
                }

                if(o2.getSize().contains("GiB") || o2.getSize().contains("GB")){
                    size2 = Double.parseDouble(o2.getSize().replaceAll("[^\\d.]", "").trim())*1024;
                }else if(o2.getSize().contains("KiB") || o2.getSize().contains("KB")){
                    size2 = Double.parseDouble(o2.getSize().replaceAll("[^\\d.]", "").trim())/1024;
                }else{
                    size2 = Double.parseDouble(o2.getSize().replaceAll("[^\\d.]", "").trim());
                }

                return Double.compare(size1, size2);
            }else if(order.equalsIgnoreCase("descending")){
                // Same parsing as the ascending branch, with the arguments to Double.compare
                // swapped.
                if(o1.getSize().contains("GiB") || o1.getSize().contains("GB")){
                    size1 = Double.parseDouble(o1.getSize().replaceAll("[^\\d.]", "").trim())*1024;
                }else if(o1.getSize().contains("KiB") || o1.getSize().contains("KB")){
                    size1 = Double.parseDouble(o1.getSize().replaceAll("[^\\d.]", "").trim())/1024;
                }else{
                    size1 = Double.parseDouble(o1.getSize().replaceAll("[^\\d.]", "").trim());
                }

                if(o2.getSize().contains("GiB") || o2.getSize().contains("GB")){
                    size2 = Double.parseDouble(o2.getSize().replaceAll("[^\\d.]", "").trim())*1024;
                }else if(o2.getSize().contains("KiB") || o2.getSize().contains("KB")){
                    size2 = Double.parseDouble(o2.getSize().replaceAll("[^\\d.]", "").trim())/1024;
                }else{
                    size2 = Double.parseDouble(o2.getSize().replaceAll("[^\\d.]", "").trim());
                }

                return Double.compare(size2, size1);
            }
        }else if(parameter.equalsIgnoreCase("seed")){
            // Seeds always sort highest first, whatever the order says, so 50 comes before 12. A
            // non-numeric seed throws NumberFormatException.
            return Integer.compare(Integer.parseInt(o2.getSeed()), Integer.parseInt(o1.getSeed()));
        }else if(parameter.equalsIgnoreCase("date")){
            if(order.equalsIgnoreCase("ascending")){
                // Date order is whatever compareTo on getDate() defines.
                return o1.getDate().compareTo(o2.getDate());
            }else if(order.equalsIgnoreCase("descending")){
                return o2.getDate().compareTo(o1.getDate());
            }
        }
        // Reached for an unknown parameter, or for an unknown order with size or date.
        return 0;
    }
}
