package beldetia.struc;

import java.util.HashMap;

/**
 * Element data of the periodic system: symbols, names, standard atomic
 * weights, groups and periods, Pauling electronegativities, radii, common
 * valences and the known isotopes (exact masses, natural abundances).
 * <p>
 * Atomic numbers run from 1 (H) to 118 (Og). Numbers outside that range are
 * not elements: the lookups give an empty symbol/name, zero values and
 * {@code false} classifications for them.
 */
public final class PeriodicSystem
{
	/** Number of the last element in the table. */
	public static final int LAST_ELEMENT = 118;

	/** Isotope type: the mass number is not known for the element. */
	public static final int ISOTOPE_UNKNOWN = 0;

	/** Isotope type: stable (or practically stable) natural isotope. */
	public static final int ISOTOPE_STABLE = 1;

	/** Isotope type: radioactive isotope. */
	public static final int ISOTOPE_RADIOACTIVE = 2;

	/*
	 * One row per element:
	 * symbol|name|standard atomic weight|group|period|Pauling EN (0 = none)|
	 * covalent radius|van der Waals radius|atomic radius (Angstrom)|common valences
	 * The weight of an element with no stable isotope is the mass number of its
	 * longest lived isotope. Lanthanides and actinides are listed in group 3.
	 */
	private static final String[] ELEMENTS = {
		"H|Hydrogen|1.008|1|1|2.20|0.31|1.20|0.25|1",
		"He|Helium|4.002602|18|1|0|0.28|1.40|0.31|0",
		"Li|Lithium|6.94|1|2|0.98|1.28|1.82|1.45|1",
		"Be|Beryllium|9.0121831|2|2|1.57|0.96|1.53|1.05|2",
		"B|Boron|10.81|13|2|2.04|0.84|1.92|0.85|3",
		"C|Carbon|12.011|14|2|2.55|0.76|1.70|0.70|4",
		"N|Nitrogen|14.007|15|2|3.04|0.71|1.55|0.65|3",
		"O|Oxygen|15.999|16|2|3.44|0.66|1.52|0.60|2",
		"F|Fluorine|18.998403163|17|2|3.98|0.57|1.47|0.50|1",
		"Ne|Neon|20.1797|18|2|0|0.58|1.54|0.38|0",
		"Na|Sodium|22.98976928|1|3|0.93|1.66|2.27|1.80|1",
		"Mg|Magnesium|24.305|2|3|1.31|1.41|1.73|1.50|2",
		"Al|Aluminium|26.9815385|13|3|1.61|1.21|1.84|1.25|3",
		"Si|Silicon|28.085|14|3|1.90|1.11|2.10|1.10|4",
		"P|Phosphorus|30.973761998|15|3|2.19|1.07|1.80|1.00|3,5",
		"S|Sulfur|32.06|16|3|2.58|1.05|1.80|1.00|2,4,6",
		"Cl|Chlorine|35.45|17|3|3.16|1.02|1.75|1.00|1,3,5,7",
		"Ar|Argon|39.948|18|3|0|1.06|1.88|0.71|0",
		"K|Potassium|39.0983|1|4|0.82|2.03|2.75|2.20|1",
		"Ca|Calcium|40.078|2|4|1.00|1.76|2.31|1.80|2",
		"Sc|Scandium|44.955908|3|4|1.36|1.70|2.11|1.60|3",
		"Ti|Titanium|47.867|4|4|1.54|1.60|2.00|1.40|4,3",
		"V|Vanadium|50.9415|5|4|1.63|1.53|2.00|1.35|5,4,3,2",
		"Cr|Chromium|51.9961|6|4|1.66|1.39|2.00|1.40|3,2,6",
		"Mn|Manganese|54.938044|7|4|1.55|1.39|2.00|1.40|2,3,4,6,7",
		"Fe|Iron|55.845|8|4|1.83|1.32|2.00|1.40|2,3",
		"Co|Cobalt|58.933194|9|4|1.88|1.26|2.00|1.35|2,3",
		"Ni|Nickel|58.6934|10|4|1.91|1.24|1.63|1.35|2,3",
		"Cu|Copper|63.546|11|4|1.90|1.32|1.40|1.35|2,1",
		"Zn|Zinc|65.38|12|4|1.65|1.22|1.39|1.35|2",
		"Ga|Gallium|69.723|13|4|1.81|1.22|1.87|1.30|3",
		"Ge|Germanium|72.630|14|4|2.01|1.20|2.11|1.25|4",
		"As|Arsenic|74.921595|15|4|2.18|1.19|1.85|1.15|3,5",
		"Se|Selenium|78.971|16|4|2.55|1.20|1.90|1.15|2,4,6",
		"Br|Bromine|79.904|17|4|2.96|1.20|1.85|1.15|1,3,5,7",
		"Kr|Krypton|83.798|18|4|3.00|1.16|2.02|0.88|0,2",
		"Rb|Rubidium|85.4678|1|5|0.82|2.20|3.03|2.35|1",
		"Sr|Strontium|87.62|2|5|0.95|1.95|2.49|2.00|2",
		"Y|Yttrium|88.90584|3|5|1.22|1.90|2.19|1.80|3",
		"Zr|Zirconium|91.224|4|5|1.33|1.75|2.23|1.55|4",
		"Nb|Niobium|92.90637|5|5|1.60|1.64|2.18|1.45|5,3",
		"Mo|Molybdenum|95.95|6|5|2.16|1.54|2.17|1.45|6,4,3,2",
		"Tc|Technetium|98|7|5|1.90|1.47|2.16|1.35|7,4",
		"Ru|Ruthenium|101.07|8|5|2.20|1.46|2.13|1.30|3,4,2,6,8",
		"Rh|Rhodium|102.90550|9|5|2.28|1.42|2.10|1.35|3,1",
		"Pd|Palladium|106.42|10|5|2.20|1.39|1.63|1.40|2,4",
		"Ag|Silver|107.8682|11|5|1.93|1.45|1.72|1.60|1",
		"Cd|Cadmium|112.414|12|5|1.69|1.44|1.58|1.55|2",
		"In|Indium|114.818|13|5|1.78|1.42|1.93|1.55|3",
		"Sn|Tin|118.710|14|5|1.96|1.39|2.17|1.45|4,2",
		"Sb|Antimony|121.760|15|5|2.05|1.39|2.06|1.45|3,5",
		"Te|Tellurium|127.60|16|5|2.10|1.38|2.06|1.40|2,4,6",
		"I|Iodine|126.90447|17|5|2.66|1.39|1.98|1.40|1,3,5,7",
		"Xe|Xenon|131.293|18|5|2.60|1.40|2.16|1.08|0,2,4,6",
		"Cs|Caesium|132.90545196|1|6|0.79|2.44|3.43|2.60|1",
		"Ba|Barium|137.327|2|6|0.89|2.15|2.68|2.15|2",
		"La|Lanthanum|138.90547|3|6|1.10|2.07|2.43|1.95|3",
		"Ce|Cerium|140.116|3|6|1.12|2.04|2.42|1.85|3,4",
		"Pr|Praseodymium|140.90766|3|6|1.13|2.03|2.40|1.85|3",
		"Nd|Neodymium|144.242|3|6|1.14|2.01|2.39|1.85|3",
		"Pm|Promethium|145|3|6|1.13|1.99|2.38|1.85|3",
		"Sm|Samarium|150.36|3|6|1.17|1.98|2.36|1.85|3,2",
		"Eu|Europium|151.964|3|6|1.20|1.98|2.35|1.85|3,2",
		"Gd|Gadolinium|157.25|3|6|1.20|1.96|2.34|1.80|3",
		"Tb|Terbium|158.92535|3|6|1.20|1.94|2.33|1.75|3",
		"Dy|Dysprosium|162.500|3|6|1.22|1.92|2.31|1.75|3",
		"Ho|Holmium|164.93033|3|6|1.23|1.92|2.30|1.75|3",
		"Er|Erbium|167.259|3|6|1.24|1.89|2.29|1.75|3",
		"Tm|Thulium|168.93422|3|6|1.25|1.90|2.27|1.75|3",
		"Yb|Ytterbium|173.045|3|6|1.10|1.87|2.26|1.75|3,2",
		"Lu|Lutetium|174.9668|3|6|1.27|1.87|2.24|1.75|3",
		"Hf|Hafnium|178.49|4|6|1.30|1.75|2.23|1.55|4",
		"Ta|Tantalum|180.94788|5|6|1.50|1.70|2.22|1.45|5",
		"W|Tungsten|183.84|6|6|2.36|1.62|2.18|1.35|6,4",
		"Re|Rhenium|186.207|7|6|1.90|1.51|2.16|1.35|7,4",
		"Os|Osmium|190.23|8|6|2.20|1.44|2.16|1.30|4,8",
		"Ir|Iridium|192.217|9|6|2.20|1.41|2.13|1.35|3,4",
		"Pt|Platinum|195.084|10|6|2.28|1.36|1.75|1.35|2,4",
		"Au|Gold|196.966569|11|6|2.54|1.36|1.66|1.35|3,1",
		"Hg|Mercury|200.592|12|6|2.00|1.32|1.55|1.50|2,1",
		"Tl|Thallium|204.38|13|6|1.62|1.45|1.96|1.90|1,3",
		"Pb|Lead|207.2|14|6|2.33|1.46|2.02|1.80|2,4",
		"Bi|Bismuth|208.98040|15|6|2.02|1.48|2.07|1.60|3,5",
		"Po|Polonium|209|16|6|2.00|1.40|1.97|1.90|2,4",
		"At|Astatine|210|17|6|2.20|1.50|2.02|1.27|1",
		"Rn|Radon|222|18|6|2.20|1.50|2.20|1.20|0",
		"Fr|Francium|223|1|7|0.70|2.60|3.48|2.60|1",
		"Ra|Radium|226|2|7|0.90|2.21|2.83|2.15|2",
		"Ac|Actinium|227|3|7|1.10|2.15|2.47|1.95|3",
		"Th|Thorium|232.0377|3|7|1.30|2.06|2.45|1.80|4",
		"Pa|Protactinium|231.03588|3|7|1.50|2.00|2.43|1.80|5",
		"U|Uranium|238.02891|3|7|1.38|1.96|2.41|1.75|6,4",
		"Np|Neptunium|237|3|7|1.36|1.90|2.39|1.75|5",
		"Pu|Plutonium|244|3|7|1.28|1.87|2.43|1.75|4",
		"Am|Americium|243|3|7|1.13|1.80|2.44|1.75|3",
		"Cm|Curium|247|3|7|1.28|1.69|2.45|1.76|3",
		"Bk|Berkelium|247|3|7|1.30|1.68|2.44|1.76|3",
		"Cf|Californium|251|3|7|1.30|1.68|2.45|1.76|3",
		"Es|Einsteinium|252|3|7|1.30|1.65|2.45|1.76|3",
		"Fm|Fermium|257|3|7|1.30|1.67|2.45|1.76|3",
		"Md|Mendelevium|258|3|7|1.30|1.73|2.46|1.76|3",
		"No|Nobelium|259|3|7|1.30|1.76|2.46|1.76|2",
		"Lr|Lawrencium|262|3|7|1.30|1.61|2.46|1.76|3",
		"Rf|Rutherfordium|267|4|7|0|1.57|2.00|1.60|4",
		"Db|Dubnium|268|5|7|0|1.49|2.00|1.50|5",
		"Sg|Seaborgium|269|6|7|0|1.43|2.00|1.45|6",
		"Bh|Bohrium|270|7|7|0|1.41|2.00|1.40|7",
		"Hs|Hassium|269|8|7|0|1.34|2.00|1.35|8",
		"Mt|Meitnerium|278|9|7|0|1.29|2.00|1.30|3",
		"Ds|Darmstadtium|281|10|7|0|1.28|2.00|1.30|2",
		"Rg|Roentgenium|282|11|7|0|1.21|2.00|1.25|3",
		"Cn|Copernicium|285|12|7|0|1.22|2.00|1.25|2",
		"Nh|Nihonium|286|13|7|0|1.36|2.00|1.40|1",
		"Fl|Flerovium|289|14|7|0|1.43|2.00|1.45|2",
		"Mc|Moscovium|290|15|7|0|1.62|2.00|1.65|1",
		"Lv|Livermorium|293|16|7|0|1.75|2.00|1.75|2",
		"Ts|Tennessine|294|17|7|0|1.65|2.00|1.65|1",
		"Og|Oganesson|294|18|7|0|1.57|2.00|1.60|0",
	};

	/*
	 * Isotopes of each element (same order as ELEMENTS): space separated
	 * "massno[r]:exact mass:natural abundance (%)"; "r" marks a radioactive one.
	 */
	private static final String[] ISOTOPES = {
		"1:1.00782503223:99.9885 2:2.01410177812:0.0115 3r:3.0160492779:0",
		"3:3.0160293201:0.000134 4:4.00260325413:99.999866",
		"6:6.0151228874:7.59 7:7.0160034366:92.41",
		"7r:7.016928717:0 9:9.012183065:100 10r:10.013534695:0",
		"10:10.01293695:19.9 11:11.00930536:80.1",
		"11r:11.0114336:0 12:12.0:98.93 13:13.00335483507:1.07 14r:14.0032419884:0",
		"13r:13.00573861:0 14:14.00307400443:99.636 15:15.00010889888:0.364",
		"15r:15.0030656:0 16:15.99491461957:99.757 17:16.9991317565:0.038 18:17.99915961286:0.205",
		"18r:18.000938:0 19:18.99840316273:100",
		"20:19.9924401762:90.48 21:20.993846685:0.27 22:21.991385114:9.25",
		"22r:21.9944364:0 23:22.989769282:100 24r:23.99096295:0",
		"24:23.985041697:78.99 25:24.985836976:10.00 26:25.982592968:11.01",
		"26r:25.98689186:0 27:26.98153853:100",
		"28:27.97692653465:92.223 29:28.9764946649:4.685 30:29.973770136:3.092 32r:31.97415154:0",
		"31:30.97376199842:100 32r:31.97390764:0 33r:32.9717257:0",
		"32:31.9720711744:94.99 33:32.9714589098:0.75 34:33.967867004:4.25 35r:34.96903231:0 36:35.96708071:0.01",
		"35:34.968852682:75.76 36r:35.968306809:0 37:36.965902602:24.24",
		"36:35.967545105:0.3336 38:37.96273211:0.0629 40:39.9623831237:99.6035",
		"39:38.9637064864:93.2581 40r:39.963998166:0.0117 41:40.9618252579:6.7302",
		"40:39.962590863:96.941 42:41.95861783:0.647 43:42.95876644:0.135 44:43.95548156:2.086 45r:44.9561863:0 46:45.953689:0.004 48:47.95252276:0.187",
		"45:44.95590828:100 46r:45.9551703:0",
		"46:45.95262772:8.25 47:46.95175879:7.44 48:47.94794198:73.72 49:48.94786568:5.41 50:49.94478689:5.18",
		"50:49.94715601:0.250 51:50.94395704:99.750",
		"50:49.94604183:4.345 51r:50.9447651:0 52:51.94050623:83.789 53:52.94064815:9.501 54:53.93887916:2.365",
		"54r:53.9403576:0 55:54.93804391:100",
		"54:53.93960899:5.845 55r:54.9382912:0 56:55.93493633:91.754 57:56.93539284:2.119 58:57.93327443:0.282 59r:58.9348743:0",
		"57r:56.9362906:0 58r:57.9357521:0 59:58.93319429:100 60r:59.9338163:0",
		"58:57.93534241:68.077 60:59.93078588:26.223 61:60.93105557:1.1399 62:61.92834537:3.6346 63r:62.9296694:0 64:63.92796682:0.9255",
		"63:62.92959772:69.15 64r:63.9297642:0 65:64.9277897:30.85 67r:66.9277303:0",
		"64:63.92914201:49.17 65r:64.9292405:0 66:65.92603381:27.73 67:66.92712775:4.04 68:67.92484455:18.45 70:69.9253192:0.61",
		"67r:66.9282023:0 68r:67.9279801:0 69:68.9255735:60.108 71:70.92470258:39.892",
		"68r:67.9280953:0 70:69.92424875:20.57 72:71.922075826:27.45 73:72.923458956:7.75 74:73.921177761:36.50 76:75.921402726:7.73",
		"74r:73.9239286:0 75:74.92159457:100 76r:75.9223919:0",
		"74:73.922475934:0.89 75r:74.9225228:0 76:75.919213704:9.37 77:76.919914154:7.63 78:77.91730928:23.77 80:79.9165218:49.61 82:81.9166995:8.73",
		"76r:75.924542:0 77r:76.9213792:0 79:78.9183376:50.69 81:80.9162897:49.31 82r:81.9168018:0",
		"78:77.92036494:0.355 80:79.91637808:2.286 81r:80.916592:0 82:81.91348273:11.593 83:82.91412716:11.500 84:83.9114977282:56.987 85r:84.9125273:0 86:85.9106106269:17.279",
		"85:84.9117897379:72.17 86r:85.91116743:0 87r:86.909180531:27.83",
		"84:83.9134191:0.56 85r:84.912932:0 86:85.9092606:9.86 87:86.9088775:7.00 88:87.9056125:82.58 89r:88.9074511:0 90r:89.90773:0",
		"89:88.9058403:100 90r:89.9071439:0",
		"90:89.9046977:51.45 91:90.9056396:11.22 92:91.9050347:17.15 94:93.9063108:17.38 96:95.9082714:2.80",
		"93:92.906373:100 95r:94.9068:0",
		"92:91.90680796:14.53 94:93.9050849:9.15 95:94.90583877:15.84 96:95.90467612:16.67 97:96.90601812:9.60 98:97.90540482:24.39 99r:98.9077085:0 100:99.9074718:9.82",
		"97r:96.9063667:0 98r:97.9072124:0 99r:98.9062508:0",
		"96:95.90759025:5.54 98:97.9052868:1.87 99:98.9059341:12.76 100:99.9042143:12.60 101:100.9055769:17.06 102:101.9043441:31.55 103r:102.9063186:0 104:103.9054275:18.62 106r:105.9073291:0",
		"103:102.905498:100 105r:104.9056878:0",
		"102:101.9056022:1.02 103r:102.9060809:0 104:103.9040305:11.14 105:104.9050796:22.33 106:105.9034804:27.33 108:107.9038916:26.46 110:109.9051722:11.72",
		"107:106.9050916:51.839 109:108.9047553:48.161 110r:109.9061102:0 111r:110.9052959:0",
		"106:105.9064599:1.25 108:107.9041834:0.89 109r:108.9049867:0 110:109.90300661:12.49 111:110.90418287:12.80 112:111.90276287:24.13 113:112.90440813:12.22 114:113.90336509:28.73 116:115.90476315:7.49",
		"111r:110.9051085:0 113:112.90406184:4.29 115r:114.903878776:95.71",
		"112:111.90482387:0.97 113r:112.9051757:0 114:113.9027827:0.66 115:114.903344699:0.34 116:115.9017428:14.54 117:116.90295398:7.68 118:117.90160657:24.22 119:118.90331117:8.59 120:119.90220163:32.58 122:121.9034438:4.63 124:123.9052766:5.79",
		"121:120.903812:57.21 123:122.9042132:42.79 124r:123.905935:0 125r:124.905253:0",
		"120:119.9040593:0.09 122:121.9030435:2.55 123:122.9042698:0.89 124:123.9028171:4.74 125:124.9044299:7.07 126:125.9033109:18.84 128:127.90446128:31.74 130:129.906222748:34.08",
		"123r:122.9055898:0 124r:123.9062099:0 125r:124.9046294:0 127:126.9044719:100 129r:128.9049837:0 131r:130.9061263:0",
		"124:123.905892:0.0952 126:125.9042983:0.0890 128:127.903531:1.9102 129:128.9047808611:26.4006 130:129.903509349:4.0710 131:130.90508406:21.2324 132:131.9041550856:26.9086 133r:132.9059108:0 134:133.90539466:10.4357 136:135.907214484:8.8573",
		"133:132.905451961:100 134r:133.9067185:0 137r:136.9070895:0",
		"130:129.9063207:0.106 132:131.9050611:0.101 133r:132.9060074:0 134:133.90450818:2.417 135:134.90568838:6.592 136:135.90457573:7.854 137:136.90582714:11.232 138:137.905247:71.698",
		"138r:137.9071149:0.08881 139:138.9063563:99.91119",
		"136:135.90712921:0.185 138:137.905991:0.251 140:139.9054431:88.450 142:141.9092504:11.114",
		"141:140.9076576:100",
		"142:141.907729:27.152 143:142.90982:12.174 144:143.910093:23.798 145:144.9125793:8.293 146:145.9131226:17.189 148:147.9168993:5.756 150:149.9209022:5.638",
		"145r:144.9127559:0 147r:146.915145:0",
		"144:143.9120065:3.07 147:146.9149044:14.99 148:147.9148292:11.24 149:148.9171921:13.82 150:149.9172829:7.38 152:151.9197397:26.75 154:153.9222169:22.75",
		"151:150.9198578:47.81 153:152.921238:52.19",
		"152:151.9197995:0.20 154:153.9208741:2.18 155:154.9226305:14.80 156:155.9221312:20.47 157:156.9239686:15.65 158:157.9241123:24.84 160:159.9270624:21.86",
		"159:158.9253547:100",
		"156:155.9242847:0.056 158:157.9244159:0.095 160:159.9252046:2.329 161:160.9269405:18.889 162:161.9268056:25.475 163:162.9287383:24.896 164:163.9291819:28.260",
		"165:164.9303288:100",
		"162:161.9287884:0.139 164:163.9292088:1.601 166:165.9302995:33.503 167:166.9320546:22.869 168:167.9323767:26.978 170:169.9354702:14.910",
		"169:168.9342179:100",
		"168:167.9338896:0.123 170:169.9347664:2.982 171:170.9363302:14.09 172:171.9363859:21.68 173:172.9382151:16.103 174:173.9388664:32.026 176:175.9425764:12.996",
		"175:174.9407752:97.401 176r:175.9426897:2.599",
		"174:173.9400461:0.16 176:175.9414076:5.26 177:176.9432277:18.60 178:177.9437058:27.28 179:178.9458232:13.62 180:179.946557:35.08",
		"180:179.9474648:0.01201 181:180.9479958:99.98799",
		"180:179.9467108:0.12 182:181.94820394:26.50 183:182.95022275:14.31 184:183.95093092:30.64 186:185.9543628:28.43",
		"185:184.9529545:37.40 187r:186.9557501:62.60",
		"184:183.9524885:0.02 186:185.953835:1.59 187:186.9557474:1.96 188:187.9558352:13.24 189:188.9581442:16.15 190:189.9584437:26.26 192:191.961477:40.78",
		"191:190.9605893:37.3 192r:191.9626002:0 193:192.9629216:62.7",
		"190:189.9599297:0.012 192:191.9610387:0.782 194:193.9626809:32.86 195:194.9647917:33.78 196:195.96495209:25.21 198:197.9678949:7.356",
		"195r:194.9650179:0 197:196.96656879:100 198r:197.9682425:0",
		"196:195.9658326:0.15 198:197.9667686:9.97 199:198.96828064:16.87 200:199.96832659:23.10 201:200.97030284:13.18 202:201.9706434:29.86 203r:202.9728728:0 204:203.97349398:6.87",
		"201r:200.9708196:0 203:202.9723446:29.52 204r:203.9738639:0 205:204.9744278:70.48",
		"204:203.973044:1.4 206:205.9744657:24.1 207:206.9758973:22.1 208:207.9766525:52.4 210r:209.9841889:0",
		"207r:206.978471:0 209:208.9803991:100 210r:209.9841207:0",
		"208r:207.9812461:0 209r:208.9824308:0 210r:209.9828741:0",
		"209r:208.9861702:0 210r:209.9871479:0 211r:210.9874966:0",
		"211r:210.9906011:0 220r:220.0113941:0 222r:222.0175782:0",
		"221r:221.0142552:0 223r:223.019736:0",
		"223r:223.0185023:0 224r:224.020212:0 226r:226.0254103:0 228r:228.0310707:0",
		"225r:225.02323:0 227r:227.0277523:0",
		"230r:230.0331341:0 232r:232.0380558:100",
		"231r:231.0358842:100 233r:233.0402473:0",
		"233r:233.0396355:0 234r:234.0409523:0.0054 235r:235.0439301:0.7204 236r:236.0455682:0 238r:238.0507884:99.2742",
		"237r:237.0481736:0 239r:239.0529392:0",
		"238r:238.0495601:0 239r:239.0521636:0 240r:240.0538138:0 241r:241.0568517:0 242r:242.0587428:0 244r:244.0642053:0",
		"241r:241.0568293:0 243r:243.0613813:0",
		"244r:244.0627528:0 247r:247.0703541:0 248r:248.0723499:0",
		"247r:247.0703073:0 249r:249.0749877:0",
		"249r:249.0748539:0 251r:251.0795886:0 252r:252.0816272:0",
		"252r:252.08298:0 253r:253.0848257:0",
		"257r:257.0951061:0",
		"258r:258.0984315:0 260r:260.10365:0",
		"259r:259.10103:0",
		"262r:262.10961:0 266r:266.11983:0",
		"267r:267.12179:0",
		"268r:268.12567:0",
		"269r:269.12863:0 271r:271.13393:0",
		"270r:270.13336:0",
		"269r:269.13375:0 270r:270.13429:0",
		"278r:278.15631:0",
		"281r:281.16451:0",
		"282r:282.16912:0",
		"285r:285.17712:0",
		"286r:286.18221:0",
		"289r:289.19042:0",
		"290r:290.19598:0",
		"293r:293.20449:0",
		"294r:294.21046:0",
		"294r:294.21392:0",
	};

	/**
	 * Every per-element array has LAST_ELEMENT + 1 slots so that the atomic number is the index;
	 * slot 0 stands for "no element".
	 */
	private static final String[] symbols = new String[LAST_ELEMENT + 1];
	private static final String[] names = new String[LAST_ELEMENT + 1];
	private static final double[] masses = new double[LAST_ELEMENT + 1];
	private static final int[] groups = new int[LAST_ELEMENT + 1];
	private static final int[] periods = new int[LAST_ELEMENT + 1];
	private static final double[] electronegativities = new double[LAST_ELEMENT + 1];
	private static final double[] covalentRadii = new double[LAST_ELEMENT + 1];
	private static final double[] vdwRadii = new double[LAST_ELEMENT + 1];
	private static final double[] atomicRadii = new double[LAST_ELEMENT + 1];
	private static final int[][] valences = new int[LAST_ELEMENT + 1][];
	private static final int[][] isoMassnos = new int[LAST_ELEMENT + 1][];
	private static final double[][] isoMasses = new double[LAST_ELEMENT + 1][];
	private static final double[][] isoAbundances = new double[LAST_ELEMENT + 1][];
	private static final boolean[][] isoRadioactive = new boolean[LAST_ELEMENT + 1][];

	/** Symbol to atomic number. */
	private static final HashMap<String, Integer> numbers = new HashMap<String, Integer>();

	static {
		// Slot 0 holds empty strings and empty arrays rather than nulls; the public lookups still
		// check isElement before indexing.
		symbols[0] = "";
		names[0] = "";
		valences[0] = new int[0];
		isoMassnos[0] = new int[0];
		isoMasses[0] = new double[0];
		isoAbundances[0] = new double[0];
		isoRadioactive[0] = new boolean[0];
		// Row z - 1 of ELEMENTS and of ISOTOPES must belong to atomic number z, and both tables
		// need LAST_ELEMENT rows. A short table or a malformed field throws during class
		// initialization, which leaves the whole class unusable.
		for (int z = 1; z <= LAST_ELEMENT; ++z) {
			// split takes a regular expression, so the bar must be escaped; a bare "|" would split
			// between every character.
			String[] f = ELEMENTS[z - 1].split("\\|");
			symbols[z] = f[0];
			names[z] = f[1];
			masses[z] = Double.parseDouble(f[2]);
			groups[z] = Integer.parseInt(f[3]);
			periods[z] = Integer.parseInt(f[4]);
			electronegativities[z] = Double.parseDouble(f[5]);
			covalentRadii[z] = Double.parseDouble(f[6]);
			vdwRadii[z] = Double.parseDouble(f[7]);
			atomicRadii[z] = Double.parseDouble(f[8]);
			// Valences are comma separated with the default one first. Noble gases list "0", which
			// gives the array {0}, not an empty one.
			String[] v = f[9].split(",");
			valences[z] = new int[v.length];
			for (int i = 0; i < v.length; ++i) {
				valences[z][i] = Integer.parseInt(v[i]);
			}
			// The key is the symbol exactly as written, so lookups are case sensitive; a repeated
			// symbol would replace the earlier number.
			numbers.put(f[0], Integer.valueOf(z));

			// Entries must be separated by single spaces; two spaces give an empty entry and the
			// parse below fails.
			String[] iso = ISOTOPES[z - 1].split(" ");
			isoMassnos[z] = new int[iso.length];
			isoMasses[z] = new double[iso.length];
			isoAbundances[z] = new double[iso.length];
			isoRadioactive[z] = new boolean[iso.length];
			for (int i = 0; i < iso.length; ++i) {
				String[] g = iso[i].split(":");
				String m = g[0];
				// A trailing "r" marks a radioactive isotope and is removed before parsing, e.g.
				// "14r" gives mass number 14 with the flag set.
				if (m.endsWith("r")) {
					isoRadioactive[z][i] = true;
					m = m.substring(0, m.length() - 1);
				}
				isoMassnos[z][i] = Integer.parseInt(m);
				isoMasses[z][i] = Double.parseDouble(g[1]);
				// The radioactive flag and the abundance are independent: potassium's "40r" is
				// radioactive and still has 0.0117 percent.
				isoAbundances[z][i] = Double.parseDouble(g[2]);
			}
		}
	}

	private PeriodicSystem() {
	}

	/**
	 * Tells whether the number is the atomic number of an element (1..118).
	 */
	public static boolean isElement(int atno) {
		// Every public lookup that indexes the tables calls this first, except getValence.
		return atno >= 1 && atno <= LAST_ELEMENT;
	}

	/**
	 * Returns the chemical symbol of the element ("C", "Cl", ...), or an
	 * empty string if the number is not an element.
	 */
	public static String getSymbol(int atno) {
		return isElement(atno) ? symbols[atno] : "";
	}

	/**
	 * Returns the symbol of an isotope: "D" for hydrogen 2, "T" for hydrogen 3,
	 * the element symbol otherwise.
	 */
	public static String getSymbol(int atno, int massno) {
		if (atno == 1) {
			if (massno == 2) {
				return "D";
			} else if (massno == 3) {
				return "T";
			}
		}
		return getSymbol(atno);
	}

	/**
	 * Returns the English name of the element ("Carbon", ...), or an empty
	 * string if the number is not an element.
	 */
	public static String getName(int atno) {
		return isElement(atno) ? names[atno] : "";
	}

	/**
	 * Returns the atomic number of an element symbol. The symbol is case
	 * sensitive ("Co" is cobalt, "CO" is not a symbol).
	 *
	 * @return the atomic number, or -1 if the string is not an element symbol
	 */
	public static int getAtomicNumber(String symbol) {
		if (symbol == null) {
			return -1;
		}
		Integer z = numbers.get(symbol);
		return (z != null) ? z.intValue() : -1;
	}

	/**
	 * Returns the standard atomic weight of the element (g/mol); for an
	 * element with no stable isotope the mass number of its longest lived
	 * isotope. Zero if the number is not an element.
	 */
	public static double getMass(int atno) {
		return isElement(atno) ? masses[atno] : 0;
	}

	/**
	 * Returns the exact mass of an isotope. A mass number missing from the
	 * isotope table gives the mass number itself (the mass of a nuclide is its
	 * mass number to within a few tenths). Mass number 0 means the natural
	 * element and gives {@link #getMass(int)}.
	 */
	public static double getMass(int atno, int massno) {
		// Mass number 0 means the natural isotope mix, so the standard atomic weight is returned.
		if (massno == 0) {
			return getMass(atno);
		}
		int i = isotopeIndex(atno, massno);
		// An unlisted mass number falls back to the number itself. For example, getMass(6, 15)
		// gives 15.0 because 15 is not in carbon's list. A non-element with a nonzero mass number
		// also takes this path.
		return (i >= 0) ? isoMasses[atno][i] : massno;
	}

	/**
	 * Returns the mass number of the most abundant natural isotope, or of the
	 * longest lived one if the element has none in nature (its atomic weight
	 * rounded). Zero if the number is not an element.
	 */
	public static int getMostFrequentIsotope(int atno) {
		if (!isElement(atno)) {
			return 0;
		}
		// Only a positive abundance can win, so an element whose isotopes all have 0 ends with
		// best = -1.
		int best = -1;
		double bestAbundance = 0;
		for (int i = 0; i < isoMassnos[atno].length; ++i) {
			// Strict comparison keeps the first of equal abundances, which is the lower mass
			// number because each list runs in increasing order.
			if (isoAbundances[atno][i] > bestAbundance) {
				bestAbundance = isoAbundances[atno][i];
				best = i;
			}
		}
		// Technetium has no abundance above 0, so its weight 98 is rounded to 98. Thorium gives
		// 232 because its "232r" entry has 100 percent, although it is radioactive.
		return (best >= 0) ? isoMassnos[atno][best] : (int) Math.round(masses[atno]);
	}

	/**
	 * Returns the monoisotopic mass: the exact mass of the most frequent isotope.
	 */
	public static double getMonoisotopicMass(int atno) {
		// If the mass number from getMostFrequentIsotope is not in the isotope list, getMass
		// returns that number itself rather than an exact mass.
		return isElement(atno) ? getMass(atno, getMostFrequentIsotope(atno)) : 0;
	}

	/**
	 * Returns the mass numbers of the known isotopes in increasing order.
	 */
	public static int[] getIsotopes(int atno) {
		// The clone keeps callers from changing the shared table.
		return isElement(atno) ? isoMassnos[atno].clone() : new int[0];
	}

	/**
	 * Returns the natural abundance of an isotope in percent (0 for one that
	 * does not occur in nature or is not known).
	 */
	public static double getAbundance(int atno, int massno) {
		// A non-element or an unlisted mass number gives 0, the same as a listed isotope that does
		// not occur in nature.
		int i = isotopeIndex(atno, massno);
		return (i >= 0) ? isoAbundances[atno][i] : 0;
	}

	/**
	 * Returns the type of an isotope: {@link #ISOTOPE_UNKNOWN} (0) if the mass
	 * number is not known for the element, {@link #ISOTOPE_STABLE} (1) for a
	 * stable isotope, {@link #ISOTOPE_RADIOACTIVE} (2) for a radioactive one.
	 */
	public static int getIsotopeType(int atno, int massno) {
		int i = isotopeIndex(atno, massno);
		if (i < 0) {
			return ISOTOPE_UNKNOWN;
		}
		return isoRadioactive[atno][i] ? ISOTOPE_RADIOACTIVE : ISOTOPE_STABLE;
	}

	/**
	 * Returns the position in the element's isotope arrays, or -1 for a non-element or an unlisted
	 * mass number; every isotope lookup treats -1 as "not known".
	 */
	private static int isotopeIndex(int atno, int massno) {
		if (!isElement(atno)) {
			return -1;
		}
		int[] m = isoMassnos[atno];
		for (int i = 0; i < m.length; ++i) {
			if (m[i] == massno) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the group (1..18) of the element; lanthanides and actinides are
	 * in group 3. Zero if the number is not an element.
	 */
	public static int getGroup(int atno) {
		return isElement(atno) ? groups[atno] : 0;
	}

	/**
	 * Returns the period (row, 1..7) of the element, zero if not an element.
	 */
	public static int getPeriod(int atno) {
		return isElement(atno) ? periods[atno] : 0;
	}

	/**
	 * Returns the number of valence (outer shell) electrons of a main group
	 * element: 1, 2 for groups 1, 2, group - 10 for groups 13..18 (2 for He),
	 * and 0 for transition metals and non-elements.
	 */
	public static int getValenceElectronCount(int atno) {
		int g = getGroup(atno);
		// Helium sits in group 18, which would give 8 below, so it is answered first.
		if (atno == 2) {
			return 2;
		} else if (g == 1 || g == 2) {
			return g;
		} else if (g >= 13) {
			// Carbon (group 14) gives 4, chlorine (17) gives 7 and neon (18) gives 8. Non-elements
			// have group 0 and end with 0.
			return g - 10;
		}
		return 0;
	}

	/**
	 * Returns the Pauling electronegativity, 0 if unknown.
	 */
	public static double getElectronegativity(int atno) {
		// Zero also stands for "no value in the table", as for He, Ne, Ar and the elements after
		// Lr.
		return isElement(atno) ? electronegativities[atno] : 0;
	}

	/**
	 * Returns the covalent (single bond) radius in Angstroms.
	 */
	public static double getCovalentRadius(int atno) {
		return isElement(atno) ? covalentRadii[atno] : 0;
	}

	/**
	 * Returns the van der Waals radius in Angstroms (2.0 where not measured).
	 */
	public static double getVanDerWaalsRadius(int atno) {
		return isElement(atno) ? vdwRadii[atno] : 0;
	}

	/**
	 * Returns the empirical atomic radius in Angstroms.
	 */
	public static double getAtomicRadius(int atno) {
		return isElement(atno) ? atomicRadii[atno] : 0;
	}

	/**
	 * Returns the number of common valences of the element.
	 */
	public static int getValenceCount(int atno) {
		return isElement(atno) ? valences[atno].length : 0;
	}

	/**
	 * Returns the i-th common valence; the first one is the default valence
	 * (the one implicit hydrogens are counted by).
	 */
	public static int getValence(int atno, int i) {
		// There is no range check here. atno must be 1..LAST_ELEMENT and i below
		// getValenceCount(atno), or an ArrayIndexOutOfBoundsException is thrown; atno 0 has an
		// empty list, so every i fails there.
		return valences[atno][i];
	}

	/**
	 * Returns the common valences, the default one first.
	 */
	public static int[] getValences(int atno) {
		// Returns a copy so callers cannot change the shared table; non-elements get an empty
		// array.
		return isElement(atno) ? valences[atno].clone() : new int[0];
	}

	/**
	 * Returns the common valences of a charged atom. A charged main group
	 * atom of groups 13..17 has the valences of its isoelectronic neighbour
	 * (N+ like C: 4; O- like F: 1; C- like N: 3; B- like C: 4; C+ like B: 3);
	 * every other atom keeps its own valences. A charge that pushes the
	 * electron count past the block gives no valence (empty array).
	 */
	public static int[] getValences(int atno, int charge) {
		int g = getGroup(atno);
		// Groups 1..12, group 18 and non-elements (group 0) ignore the charge.
		if (charge == 0 || g < 13 || g > 17) {
			return getValences(atno);
		}
		int e = g - 10 - charge; // outer electrons of the charged atom
		// Cl- gives e = 17 - 10 + 1 = 8 and Al3+ gives 0, both outside 1..7, so the result is
		// empty.
		if (e < 1 || e > 7) {
			return new int[0];
		}
		// With at most four outer electrons the count itself is the only valence: N+ gives e = 4,
		// so {4}; B+ gives e = 2, so {2}.
		if (e <= 4) {
			return new int[] {e};
		}
		// an isoelectronic atom of the same row: its lowest valence first,
		// then the hypervalent ones of its own element list (for rows >= 3)
		int v = 8 - e;
		// Second-row atoms get only the lowest valence: O- gives e = 7, so {1}.
		if (periods[atno] <= 2) {
			return new int[] {v};
		}
		// Valences run from v up to e in steps of 2. With e in 5..7 that is at most four values (e
		// = 7 gives 1, 3, 5, 7), which is why tmp has four slots. For example, S+ gives e = 5, so
		// {3, 5}, and P- gives e = 6, so {2, 4, 6}.
		int n = 0;
		int[] tmp = new int[4];
		for (int x = v; x <= e; x += 2) {
			tmp[n++] = x;
		}
		int[] r = new int[n];
		System.arraycopy(tmp, 0, r, 0, n);
		return r;
	}

	/** Tells whether the element is an alkali metal (group 1 without H). */
	public static boolean isAlkaliMetal(int atno) {
		// Hydrogen is in group 1 in the table, so it must be excluded here.
		return atno != 1 && getGroup(atno) == 1;
	}

	/** Tells whether the element is an alkaline earth metal (group 2). */
	public static boolean isAlkalineEarthMetal(int atno) {
		return getGroup(atno) == 2;
	}

	/** Tells whether the element is a lanthanide (La..Lu). */
	public static boolean isLanthanide(int atno) {
		// Decided by atomic number alone, so non-elements give false without a lookup.
		return atno >= 57 && atno <= 71;
	}

	/** Tells whether the element is an actinide (Ac..Lr). */
	public static boolean isActinide(int atno) {
		return atno >= 89 && atno <= 103;
	}

	/**
	 * Tells whether the element is a transition metal: d block, groups 3..12,
	 * lanthanides and actinides excluded.
	 */
	public static boolean isTransitionMetal(int atno) {
		// The table puts lanthanides and actinides in group 3, so they are excluded explicitly; Sc
		// and Y remain transition metals.
		int g = getGroup(atno);
		return g >= 3 && g <= 12 && !isLanthanide(atno) && !isActinide(atno);
	}

	/**
	 * Tells whether the element is a metalloid (B, Si, Ge, As, Sb, Te, At).
	 */
	public static boolean isMetalloid(int atno) {
		switch (atno) {
		// The atomic numbers of B, Si, Ge, As, Sb, Te and At.
		case 5: case 14: case 32: case 33: case 51: case 52: case 85:
			return true;
		default:
			return false;
		}
	}

	/** Tells whether the element is a halogen (group 17). */
	public static boolean isHalogen(int atno) {
		return getGroup(atno) == 17;
	}

	/** Tells whether the element is a noble gas (group 18). */
	public static boolean isNobleGas(int atno) {
		return getGroup(atno) == 18;
	}

	/**
	 * Tells whether the element is a metal: alkali, alkaline earth, transition
	 * metals, lanthanides, actinides and the post-transition metals (Al, Ga,
	 * In, Sn, Tl, Pb, Bi, Po and the heavy p block). Metalloids are not metals.
	 */
	public static boolean isMetal(int atno) {
		// The isElement test must come first, because a non-element has group 0 and the g <= 12
		// branch would call it a metal. Metalloids are removed before the group rules, so B, Ge,
		// Sb and At never count.
		if (!isElement(atno) || isMetalloid(atno)) {
			return false;
		}
		int g = getGroup(atno);
		if (g == 1) {
			return atno != 1;
		} else if (g <= 12) {
			return true;
		} else if (g == 13) {
			return atno != 5;
		} else if (g == 14) {
			// From Sn (50) down, that is Sn, Pb and Fl; Ge was already dropped as a metalloid.
			return atno >= 50;
		} else if (g == 15) {
			// Only Bi and Mc.
			return atno >= 83;
		} else if (g == 16) {
			// Only Po and Lv; Te was already dropped as a metalloid.
			return atno >= 84;
		}
		// Groups 17 and 18 are never metals; astatine was already removed as a metalloid.
		return false;
	}
}
