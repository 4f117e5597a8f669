/**
 * Stand-in for the product's withheld string table. It holds none of the product's text: every id
 * answers one private-use character of its own, except the few values that Java itself or the
 * visible code fixes and without which the code cannot run.
 */
public class StringTable {
	public static String get(int id) {
		switch (id) {
		case 108:
			return "Center";
		case 197:
			return "North";
		case 203:
			return "South";
		case 209:
			return "West";
		case 698:
			return "East";
		case 1139:
			return "java.awt.Component";
		case 1158:
			return "setFocusTraversalKeysEnabled";
		case 10151:
			return "\0";
		case 166:
			return get(1219) + privateUse(id);
		case 1219:
		case 1239:
		case 1262:
		case 1300:
		case 1340:
		case 1395:
		case 1408:
		case 1412:
		case 1427:
			return get(164) + privateUse(id);
		default:
			return privateUse(id);
		}
	}

	private static String privateUse(int id) {
		return String.valueOf((char) (0xE000 + id % 0x1900));
	}
}
