/*
 * Converts, formats and measures coordinates held as decimal-degree strings, and holds shared
 * fonts and colours for drawing. Parsing and display follow OptionsForm.posFormat: 0 means
 * decimal, and any other value means degrees/minutes/seconds with a hemisphere letter. Arcsine
 * comes from power series built on pow, risingFactorial and factorial; distanceMeters and
 * computeAngle use it, and bearingDegrees feeds two distances into computeAngle. Caught failures
 * come back as null from the string methods and NEGATIVE_INFINITY from the numeric ones.
 */
import javax.microedition.lcdui.Font;

/**
 *
 * GPS utils, converting and formatting coordinates
 *
 */


public final class GeoUtils {

    public final static Font plainFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    public final static Font boldFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);

    // RGB colours
    public final static int[] COLORS={0xff00ff,0xff0000,0x000000,0x228b22,0xff8c00,0x48d1cc,0x8b4513};

    /**
     * Drops the carriage return of each CRLF pair, then turns any lone carriage return into a
     * newline. offset counts the deletions so that indexes found in a still fit the shrinking
     * buffer. For example, "a\r\nb\rc" becomes "a\nb\nc".
     */
    public static String normalizeNewlines(String a) {

	if(a==null) return null;

	StringBuffer result=new StringBuffer(a);

	int offset=0;
	int i=-1,n=a.length();

	do {

	    i=a.indexOf("\r\n",i+1);
	    if(i==-1) break;
	    result.deleteCharAt(i-offset);
	    offset++;

	} while(i<n);

	return result.toString().replace('\r','\n');

    }

    // only accepts values in the range [-1,1]
    private static double arcsin(double x) {

	// Below magnitude 0.5 the plain Taylor series is summed over 30 terms; x=0.5 gives
	// 0.5+0.0208+... ≈ 0.5236, which is pi/6.
	if(Math.abs(x)<=0.5) {

	    double y=0;

	    for(int n=0;n<30;n++) {

		double num=risingFactorial(0.5,n)*pow(x,2*n+1);
		y+=num/(2*n+1)/factorial(n);

	    }

	    return y;

	} else if(x>0.5) {

	    double y=0;

	    for(int n=0;n<30;n++) {

		double num=risingFactorial(0.5,n)*pow((1-x)/2,n);
		y+=num/(2*n+1)/factorial(n);

            }

	    return Math.PI/2-y*(Math.sqrt(2)*Math.sqrt(1-x));

	} else {

	    double y=0;

	    for(int n=0;n<30;n++) {

		double num=risingFactorial(0.5,n)*pow((1+x)/2,n);
		y+=num/(2*n+1)/factorial(n);

            }

	    y=y*(Math.sqrt(2)*Math.sqrt(1+x));

	    return y-Math.PI/2;

	}

    }

    private static double pow(double b,int e) {

	double n=1;

	for(int i=0;i<e;i++)
		n*=b;

	return n;

    }

    private static int pow(int b,int e) {

	int n=1;

	for(int i=0;i<e;i++)
		n*=b;

	return n;

    }

    /**
     * Gives x(x+1)...(x+y-1), or 1 when y is 0; (0.5,3) gives 0.5·1.5·2.5=1.875, a series
     * coefficient.
     */
    private static double risingFactorial(double x,int y) {

	double coef=1;

	for(int i=0;i<y;i++)
		coef*=x+i;

	return coef;


    }

    /**
     * Kept in double because the series reaches 29!, about 8.8e30, which is beyond the long range.
     */
    private static double factorial(int n) {

	double fact=1;

	for(int i=2;i<=n;i++)
	    fact*=i;

	return fact;

    }

    /**
     * Rounds the magnitude half up and then restores the sign. For example, 2.75 to one place
     * gives 27.5, which is truncated to 27 and bumped to 28, so the result is 2.8; -2.75 gives
     * -2.8. A negative place count gives NEGATIVE_INFINITY.
     */
    private static double round(double value,int decimalPlaces) {

	if(decimalPlaces<0)
	    return Double.NEGATIVE_INFINITY;

        boolean neg=false;

	if(value<0) { value=Math.abs(value); neg=true; }

	int factor=pow(10,decimalPlaces);
	int num=(int)(value*factor);
	if(value*factor-num>=0.5) num++;

	if(neg) return -(double)num/factor;
	else return (double)num/factor;

    }

    private static String formatFixed(String str,int decPlaces,int intPlaces) {

	if(decPlaces<0)
	    return null;

	try {

	    boolean neg=false;
	    if(str.startsWith("-")) {
		neg=true;
		str=str.substring(1);
	    }
	    // written from whole units: a double's own text takes an exponent below 0.001
	    int factor=pow(10,decPlaces);
	    // For "3.14159" with 2 places, rounding gives 3.14, so num is 314. The parts are then
	    // 314/100=3 and the tail of 100+14=114, giving "3.14"; adding factor keeps leading zeros
	    // such as "05".
	    int num=(int)(round(Double.parseDouble(str),decPlaces)*factor+0.5);
	    String res=new StringBuffer().append(num/factor).append(".").append((""+(factor+num%factor)).substring(1)).toString();

	    if(intPlaces>0)
	        while(res.substring(0,res.indexOf(".")).length()<intPlaces) { res=new StringBuffer("0").append(res).toString(); }

	    if(decPlaces==0) {

		if(neg)
	          return new StringBuffer("-").append(res.substring(0,res.indexOf("."))).toString();
		else
	          return res.substring(0,res.indexOf("."));

	    }

	    while(res.substring(res.indexOf(".")+1).length()<decPlaces) { res=new StringBuffer(res).append("0").toString(); }

	    if(neg)
	        return new StringBuffer("-").append(res).toString();
	    else
	        return res;

        } catch(final Exception e) { return null; }

    }

    /**
     * Shifts the leading two-digit hour by OptionsForm.timeDiff: "2315" with an offset of 2 gives
     * hour 25, which wraps to "0115". One wrap each way is enough for offsets of up to 24 hours
     * either way. A zero offset returns the input as is, and unparsable input gives null.
     */
    public static String applyTimeZone(String str) {

	if(OptionsForm.timeDiff==0) return str;
        try {
	    int hours=Integer.parseInt(str.substring(0,2))+OptionsForm.timeDiff;
            if(hours<0) hours+=24;
	    if(hours>23) hours-=24;
	    if(hours<10)
	        return new StringBuffer("0").append(hours).append(str.substring(2)).toString();
	    else
	        return new StringBuffer().append(hours).append(str.substring(2)).toString();
        } catch(final Exception e) { return null; }


    }

    /*
     * parses a decimal or a degrees/minutes/seconds coordinate with hemisphere,
     * returns NEGATIVE_INFINITY on a format error
     */

    public static double parseCoordinate(String str) {

	try {

	    if(OptionsForm.posFormat==0)
		return Double.parseDouble(str);

	    String deg=str.substring(0,str.indexOf("\u00b0"));
	    String min=str.substring(str.indexOf("\u00b0")+1,str.indexOf("'"));
	    String sec=str.substring(str.indexOf("'")+1,str.indexOf("\""));
	    String hemisphere=str.substring(str.indexOf(" ")+1);

	    // 12°30'45" S gives 12+0.5+0.0125=12.5125, which is then returned negated.
	    double res=Double.parseDouble(deg)+Double.parseDouble(min)/60.0+Double.parseDouble(sec)/3600.0;

	    if(hemisphere.equals("N") || hemisphere.equals("E")) return res;
	    if(hemisphere.equals("S") || hemisphere.equals("W")) return -res;
	    return Double.NEGATIVE_INFINITY;

	} catch(final Exception e) { return Double.NEGATIVE_INFINITY; }

    }

    /**
     * Drops the sign so the caller can add the hemisphere letter. For example, 12.5125 gives 12
     * degrees, then 0.5125·60=30.75 gives 30 minutes, then 0.75·60 gives 45 seconds, written as
     * 12°30'45.00".
     */
    private static String toDms(String coordinate) {

	try {

	    double value=Math.abs(Double.parseDouble(coordinate));

	    int degrees=(int)value;
	    value=60*(value-degrees);
	    int minutes=(int)value;
	    value=60*(value-minutes);
	    double seconds=value;

	    return new StringBuffer()
		.append(degrees)
		.append("\u00b0")
		.append(formatFixed(""+minutes,0,2))
		.append("'")
		.append(formatFixed(""+seconds,2,2))
		.append("\"")
		.toString();

	} catch (final Exception e) { return null; }

    }

    public static String formatLatitude(String lat) {

	// decimal degrees
	if(OptionsForm.posFormat==0)
	    return formatFixed(lat,6,0);

	String res=toDms(lat);

	if(res==null) return null;

	if(lat.startsWith("-")) return new StringBuffer(res).append(" S").toString();
	else return new StringBuffer(res).append(" N").toString();

    }

    public static String formatLongitude(String lon) {

	// decimal degrees
	if(OptionsForm.posFormat==0)
            return formatFixed(lon,6,0);

	String res=toDms(lon);

	if(res==null) return null;

	if(lon.startsWith("-")) return new StringBuffer(res).append(" W").toString();
	else return new StringBuffer(res).append(" E").toString();

    }

    public static String toHex(String source) {

	if(source==null) return null;

	char[] hex=new char[]
		{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
	
	byte[] bytes=source.getBytes();

	char[] res=new char[2*bytes.length];

	for(int i=0;i<bytes.length;i++) {

	    // Maps a signed byte to 0..255, so -1 becomes 255 and is written "ff".
	    int value=(bytes[i]+256)%256;

	    res[2*i]=hex[value>>4];
	    res[2*i+1]=hex[value&0x0f];

	}

	return new String(res);

    }

    /*
     * converts a radius and a compass bearing in degrees (clockwise from north)
     * to x,y offsets.
     */

    public static int polarX(int radius, int degrees) {

	// 450-degrees turns a bearing clockwise from north into an angle counterclockwise from east. A
	// bearing of 90 (east) gives 0, so x=radius; a bearing of 0 (north) gives 90, so x=0 and
	// polarY gives radius.
	return (int)(radius * Math.cos(Math.toRadians(( 450 - degrees )%360 )));

    }

    public static int polarY(int radius, int degrees) {

        return (int)(radius * Math.sin(Math.toRadians(( 450 - degrees )%360 )));

    }

    /**
     * Bearing clockwise from north, in (0,360], from east and north components, with one branch
     * per quadrant: (1,1) gives 45, (-1,1) gives 315, (-1,-1) gives 225 and (1,-1) gives 135. e=0
     * with n>0 gives 360, and both components zero give NEGATIVE_INFINITY.
     */
    private static double computeAngle(double e,double n) {

	if(e==0 && n==0) return Double.NEGATIVE_INFINITY;

	double res,h=Math.sqrt(e*e+n*n);

	if(e>0 && n>0) {

	    res=90-Math.toDegrees(arcsin(n/h));

	} else if(e<=0 && n>0) {

	    res=270+Math.toDegrees(arcsin(n/h));

	} else if(e<=0 && n<=0) {

	    res=270-Math.toDegrees(arcsin(-n/h));

	} else {

	    res=90+Math.abs(Math.toDegrees(arcsin(-n/h)));

        }

	return res;

    }

    /*
     * great-circle distance in meters between two points (haversine formula)
     */

    public static double distanceMeters(String lat1,String lon1,String lat2,String lon2) {

	try {

	    final double earthRadius=6.367E6;
	    double rLat1=Math.toRadians(Double.parseDouble(lat1));
	    double rLon1=Math.toRadians(Double.parseDouble(lon1));
	    double rLat2=Math.toRadians(Double.parseDouble(lat2));
	    double rLon2=Math.toRadians(Double.parseDouble(lon2));
	    double deltaLat=rLat2-rLat1;
	    double deltaLon=rLon2-rLon1;
	    double haversine=Math.sin(deltaLat/2)*Math.sin(deltaLat/2)+
		       Math.cos(rLat1)*Math.cos(rLat2)*Math.sin(deltaLon/2)*Math.sin(deltaLon/2);
	    // min(1,...) keeps rounding error from pushing the argument outside arcsin's domain.
	    double centralAngle=2*arcsin(Math.min(1,Math.sqrt(haversine)));
            return earthRadius*centralAngle;

	} catch (final Exception e) { return Double.NEGATIVE_INFINITY; }

    }
    
    /**
     * Measures the north component along the mean longitude and the east component along the mean
     * latitude, and signs each by comparing the raw degrees. computeAngle then turns them into a
     * bearing: (0,0) to (1,1) gives about 45, and identical points give NEGATIVE_INFINITY.
     */
    public static double bearingDegrees(String lat1,String lon1,String lat2,String lon2) {

	try {

	    double latDegrees1=Double.parseDouble(lat1);
            double latDegrees2=Double.parseDouble(lat2);
            double lonDegrees1=Double.parseDouble(lon1);
            double lonDegrees2=Double.parseDouble(lon2);

	    String meanLat=new StringBuffer().append((latDegrees1+latDegrees2)/2).toString();
	    String meanLon=new StringBuffer().append((lonDegrees1+lonDegrees2)/2).toString();

	    double n=distanceMeters(lat1,meanLon,lat2,meanLon);
	    if(latDegrees1>latDegrees2) n*=-1;

	    double e=distanceMeters(meanLat,lon1,meanLat,lon2);
	    if(lonDegrees1>lonDegrees2) e*=-1;

	    return computeAngle(e,n);

	} catch (final Exception e) { return Double.NEGATIVE_INFINITY; }

    }


}
