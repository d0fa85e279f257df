/*
 * Small string formatting helpers: truncation with an ellipsis, decimal truncation without
 * rounding, and a display length that counts a range of wide characters as two.
 */
package com.obmelix.util;

public final class StringUtil {

	public static String subString(String source,int length){
		// null becomes ""; ("abcdef",3) gives "abc...", so the result can be up to length+3
		// characters.
		if(source == null){
			source = "";
		} else if(source.length() > length){
			source = source.substring(0, length) + "...";
		}
		return source;
	}
	
	public static String subDecimal(double d,int p){
		// Cuts the decimal text rather than rounding: 3.14159 with p=2 gives "3.14", and p=0 gives
		// "3".
		String s = String.valueOf(d);
		int pointIdx = s.indexOf(".");
		String result = "";

		if(s.length() > pointIdx+1){
			if(p==0){
				result = s.substring(0,pointIdx);
			}else{
				result = s.substring(0,Math.min(pointIdx + p+1, s.length()));
			}
		}else{
			result = s;
		}
		return result;
	}
	
	//计算字符长度,JDK默认UCS-2编码,汉字长度为1,这里要对汉字赋长度2
    public static int chineseLength(String value){  
        int valueLength = 0;  
        String chinese = "[\u0391-\uFFE5]";  
  
        for(int i=0;i<value.length();i++)  
        {  
            /* 获取一个字符 */  
            String temp = value.substring(i, i+1);  
  
            /* 判断是否为中文字符 */  
            if(temp.matches(chinese)){  
                valueLength += 2;  
            }else{  
                valueLength += 1;  
            }  
        }  
        return valueLength;  
    } 
	
}
