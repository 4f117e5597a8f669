import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A record typed by a schema parsed from text: names maps type ids to names, fieldTypes holds each
 * type's field codes, and typeIndex maps names back to ids or, for enumerations, to a field-name
 * table.
 */
public class DataRecord {
	private int typeId;
	private int firstTypeId;
	private String schemaName;
		
	public Vector names;
	private Vector fieldTypes;
         
	public Hashtable typeIndex;
	private Hashtable values;

	private String source;
	private int position;

        public byte[] prefix = null;
        
        public static DataRecord parse(String value) {
                DataRecord ret = new DataRecord();
                ret.parseSchema(value);
                
                return ret;
        }
        
        private DataRecord() {
        }
        
	private DataRecord(int id) {
		this.typeId = id;
		this.values = new Hashtable();
	}
        
	/**
	 * The new instance shares the schema tables by reference with this record but gets its own
	 * values table.
	 */
	public DataRecord newInstance(int id) {
		DataRecord ret = new DataRecord(id);
                ret.typeIndex = this.typeIndex;
                ret.prefix = prefix;
                ret.schemaName = schemaName;
                ret.names = names;
                ret.fieldTypes = this.fieldTypes;

		return ret;
	}
        
        public DataRecord createChild(String name) {
                // Throws ClassCastException if the name maps to an enumeration table instead of an
                // Integer id.
                return newInstance(((Number)typeIndex.get(name)).intValue());
        }
        
        public boolean isTypeNamed(String name) {
                // Throws if this record was built by parse(), which never sets values or a type id
                // above 0 outside the schema range.
                return name.equals(names.elementAt(typeId));
        }
        
        public int getTypeId() {
                return typeId;
        }
        
        public String getTypeName() {
                return schemaName;
        }
        
        // next type after 'last' whose field list starts with 0
        private final int findNextType(int last) {
                Integer NOTHING = new Integer(0);
                
                for(int i = last + 1; i < fieldTypes.size(); ++i) {
                        // Gaps below firstTypeId and from setAt padding are null and are
                        // skipped.
                        if(fieldTypes.elementAt(i) != null) {
                                if(((Vector)fieldTypes.elementAt(i)).size() != 0) {
                                        Object first = ((Vector)fieldTypes.elementAt(i)).elementAt(0);

                                        if(first.equals(NOTHING)) {
                                                return i;
                                        }
                                }
                        }
                }
                
                // Reached when the schema lists more enumerations than there are types whose first
                // field code is 0.
                throw new RuntimeException(StringTable.get(15684));
        }

	/**
	 * Schema layout: type name and start id, then type names until an empty token, then field code
	 * lists per type until the TYPES marker, then enumeration value names per code-0 type.
	 */
	public synchronized void parseSchema(String schema) {
                final String TYPE = StringTable.get(6237);
                final String TYPES = StringTable.get(170);
                
		setSource(schema);

                schemaName = readToken(TYPE);
		firstTypeId = readInt(TYPE);

		// Ids start at firstTypeId, so lower slots in names and fieldTypes stay null.
		int typeNum = firstTypeId;
		
		names = new Vector();
                
		while(true) {
			if(consume(TYPE)) {
				break;
			} else {
                                setAt(names, typeNum, readToken(TYPE));
                                typeNum++;
			}
		}
                
                // Built before the enumeration pass, which then replaces the Integer entries of
                // enumeration types with their value tables.
                typeIndex = new Hashtable();
                for(int i = 0; i < names.size(); ++i) {
                        if(names.elementAt(i) != null) {
                                typeIndex.put(names.elementAt(i), new Integer(i));
                        }
                }

		fieldTypes = new Vector();
                typeNum = firstTypeId;
                
		while(true) {
			if(consume(TYPES)) {
				break;
			} else {
                                Vector thisType = new Vector();
				
				setAt(fieldTypes, typeNum, thisType);
				
				while(!consume(TYPE)) {
					thisType.addElement(new Integer(readInt(TYPE)));
				}
                                
                                typeNum++;
			}
		}
                
                int lastType = -1;
                
		while(true) {
			if(consume(TYPE)) {
				break;
			} else {
                                lastType = findNextType(lastType);
                                String name = (String)names.elementAt(lastType);
                                
                                Hashtable htFields = new Hashtable();
                                
                                typeIndex.put(name, htFields);
                                
                                // Values are numbered from 0 in listed order; past 127 the byte
                                // wraps to negative.
                                byte count = 0;
				
				while(!consume(TYPE)) {
                                        String fieldName = readToken(TYPE);
                                        htFields.put(fieldName, new Byte(count++));
                                }
			}
		}
                
		setSource(null);
        }

	/**
	 * Pads with nulls until index exists, then overwrites it; setting index 3 on an empty vector
	 * gives [null, null, null, obj].
	 */
	private final void setAt(Vector fields, int index, Object object) {
		while(true) {
			if(fields.size() > index) {
				fields.setElementAt(object, index);
				break;
			} else {
				fields.addElement(null);
			}
		}
	}
        
	private final boolean consume(String str) {
		// Matches only at the current position; the indexOf scan of the rest is discarded when it
		// matches later.
		if(source.indexOf(str, position) == position) {
			position += str.length();
			return true;
		}
		
		return false;
	}

	private final int readInt(String delimiter) {
		return Integer.parseInt(readToken(delimiter));
	}

	private final void setSource(String source) {
		this.source = source;
		this.position = 0;
	}
	
	/**
	 * Returns null when the separator is missing and leaves the position unchanged, so readInt
	 * then throws NumberFormatException.
	 */
	private final String readToken(String sep) {
		int next = source.indexOf(sep, position);
		
		if(next < 0) {
			return null;
		}
			
		String ret = source.substring(position, next);
		
		position = next + sep.length();
		
		return ret;
	}
        
        public DataRecord parseBytes(byte[] buf) {
                return readFrom(new DataInputStream(new ByteArrayInputStream(buf)));
        }
        
	private final DataRecord readFrom(DataInputStream in) {
                try {
                        int dataTypeId = in.readShort();
                        
                        DataRecord ret = newInstance(dataTypeId);
                        readField(in, dataTypeId, ret);
                        
                        return ret;
                } catch(IOException ioex) {
                        ioex.printStackTrace();
                        
                        return null;
                }
        }
        
        /**
         * A lone leading NUL denotes null; otherwise one leading NUL is removed, undoing
         * escapeString.
         */
        private static String stripNullMarker(String s) {
                if(s != null && s.length() != 0) {
                        if(s.charAt(0) == '\0') {
                                //NULL marker
                                if(s.length() == 1) {
                                        s = null;
                                } else {
                                        s = s.substring(1);
                                }
                        }
                }
                
                return s;
        }
        
        /**
         * Inverse of stripNullMarker: null gets the marker alone, and a string already starting
         * with the marker gets one more in front.
         */
        private static String escapeString(String raw) {
                if(raw == null) {
                        return StringTable.get(10151);
                } else if(raw.startsWith(StringTable.get(10151))) {
                        return new StringBuffer(StringTable.get(10151)).append(raw).toString();
                } else {
                        return raw;
                }
        }
	/**
	 * A primitive field code returns its value at once and ends the loop, so only the first field
	 * of a type is read when it is primitive; composite types keep looping and return ret.
	 */
	private final Object readField(DataInputStream in,
		int fieldTypeId,
                DataRecord ret) throws IOException {
                if(ret == null) {
                        ret = newInstance(fieldTypeId);
                }
                
		Vector typeFields = (Vector)fieldTypes.elementAt(fieldTypeId);

		for(int i = 0; i < typeFields.size(); ++i) {
			int type = ((Integer)typeFields.elementAt(i)).intValue();
                            
			switch(type) {
			case 0: // byte
                                return new Byte(in.readByte());
			case 1: // boolean
                                return new Boolean(in.readByte() > 0);
			case 2: // byte
                                return new Byte(in.readByte());
			case 3: // short
                                return new Short(in.readShort());
			case 4: // int
                                return new Integer(in.readInt());
			case 5: // long
                                return new Long(in.readLong());
			case 6: // float
                                return new Float(in.readFloat());
			case 7: // double
                                return new Double(in.readDouble());
                        case 8: // char
                                return new Character(in.readChar());
			case 9: // string
                                return AnimationListener.toValue(stripNullMarker(in.readUTF()));
			case 10:
                                throw new RuntimeException(StringTable.get(21));
                        case 11:
                                // vector: element type id, then end marker
                                i++;
                                int elementType = ((Integer)typeFields.elementAt(i)).intValue();
                                String elementTypeName = (String)names.elementAt(elementType);
                                
                                Vector v = new Vector();
                                
                                ret.store(elementTypeName, v);
                                
                                // Each element is preceded by byte 11; any other byte ends the
                                // list, and writeField always ends it with 12.
                                while(in.readByte() == 11) {
                                        v.addElement(readField(in, elementType, null));
                                }
                                
                                // Skips the end-marker code that follows the element type in the
                                // field list.
                                i++;
                                
                                break;
			case 12:
                                throw new RuntimeException(StringTable.get(53));
			default:
                                String typeName = (String)names.elementAt(type);
			
                                ret.store(typeName, readField(in, type, null));
                                
                                break;
			}
		}
		
		return ret;
	}
        
       	public DataRecord putBoolean(String name, boolean value) {
                return store(name, new Boolean(value));
        }

       	public DataRecord putByte(String name, byte value) {
                return store(name, new Byte(value));
        }
        
       	public DataRecord putShort(String name, short value) {
                return store(name, new Short(value));
        }
        
       	public DataRecord putLong(String name, long value) {
                return store(name, new Long(value));
        }
      
        /**
         * A null value is ignored rather than removing an existing entry, unlike store.
         */
        public DataRecord putString(String name, String value) {
                if(value != null) {
                        store(name, value);
                }
                
                return this;
        }

        public DataRecord putChild(String name, DataRecord value) {
                store(name, value);
                
                return this;
        }
        
        /**
         * Storing null removes the key, since Hashtable rejects null values.
         */
        private final DataRecord store(String name, Object value) {
                if(value == null) {
                        values.remove(name);
                } else {
                        values.put(name, value);
                }
                
                return this;
        }

        /**
         * Throws ClassCastException if the name already holds a non-Vector value.
         */
        public DataRecord addValue(String name, Object value) {
                Vector ret = (Vector)values.get(name);
                
                if(ret == null) {
			ret = new Vector();
			values.put(name, ret);
		}
		
		ret.addElement(value);

                return this;
	}

        /**
         * A missing list gives a fresh empty Vector that is not stored, so adding to it does not
         * change the record.
         */
        public Vector getList(String name) {
                Vector ret = (Vector)lookup(name);

                if(ret == null) {
                        return new Vector();
                } else {
                        return ret;
                }
        }

        private final Object lookup(Object key) {
                return values.get(key);
        }
        
	public boolean hasValue(Object name) {
		return values.containsKey(name);
	}

	public DataRecord getChild(Object name) {
                return (DataRecord)lookup(name);
	}
	
        public boolean getBoolean(String name) {
		return ((Boolean)lookup(name)).booleanValue();
	}

        public int getShort(String name) {
                return ((Short)lookup(name)).shortValue();
        }
        
        public int getInt(String name) {
                return ((Integer)lookup(name)).intValue();
        }
        
        public byte getByte(String name) {
                return ((Byte)lookup(name)).byteValue();
	}

	public long getLong(String name) {
		return ((Long)lookup(name)).longValue();
	}

	public float getFloat(String fieldName) {
                return ((Float)lookup(fieldName)).floatValue();
	}

        public String getString(String name) {
                return (String)lookup(name);
        }

        public byte getByteField(String fieldName) {
                return ((Byte)lookup(fieldName)).byteValue();
	}

	/**
	 * Compares the enumeration value stored under type with the Byte assigned to fieldName; an
	 * unknown type throws NullPointerException before the check.
	 */
	public boolean matchesValue(String type, String fieldName) {
                Object value = ((Hashtable)typeIndex.get(type)).get(fieldName);

                if(value == null) {
                        throw new RuntimeException(StringTable.get(76) + fieldName + StringTable.get(92) + type);
                }
                 
                return value.equals(values.get(type));
        }
        
        public Byte getTypeByte(String type, String value) {
                return (Byte)((Hashtable)typeIndex.get(type)).get(value);
        }

        /**
         * Each byte maps to one char from 0 to 255, so the string length equals the byte count.
         */
        public String serialize(DataRecord r) {
                byte[] bytes = toBytes(r);
                
                if(bytes == null) {
                        return null;
                }
                
                StringBuffer buf = new StringBuffer(bytes.length);
                
                for(int i = 0; i < bytes.length; ++i) {
                        buf.append((char)(bytes[i] & 0xFF));
                }
                
                return buf.toString();
        }
        
	public byte[] toBytes(DataRecord r)  {
		try {
                        int fieldTypeId = r.getTypeId();

                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(buf);

                        // The prefix goes before the type id and is not part of what parseBytes
                        // reads back.
                        if(prefix != null) {
                                out.write(prefix);
                        }
                        
                        out.writeShort(fieldTypeId);
			writeField(r, fieldTypeId, out);
                        
                        out.flush();
                        
                        return buf.toByteArray();
		} catch(IOException ioex) {
			ioex.printStackTrace();
                        
			return null;
		}
	}
        
	private final void writeField(Object object,
		int fieldTypeId,
		DataOutputStream out) throws IOException {
		Vector typeFields = (Vector)fieldTypes.elementAt(fieldTypeId);

		for(int i = 0; i < typeFields.size(); ++i) {
			int type = ((Integer)typeFields.elementAt(i)).intValue();

			switch(type) {
			case 0: // byte
				out.writeByte(((Byte)object).byteValue());
				break;
			case 1: // boolean
				out.writeByte(((Boolean)object).booleanValue() ? 1 : 0);
				break;
			case 2: // byte
				out.writeByte(((Byte)object).byteValue());
				break;
			case 3: // short
				out.writeShort(((Short)object).shortValue());
				break;
			case 4: // int
				out.writeInt(((Integer)object).intValue());
				break;
			case 5: // long
				out.writeLong(((Long)object).longValue());
				break;
			case 6: // float
				out.writeFloat(((Float)object).floatValue());
				break;
			case 7: // double
				out.writeDouble(((Double)object).doubleValue());
				break;
                        case 8: // char
                                // A char is written as its 16-bit value, which readChar on the
                                // reading side decodes the same way.
                                out.writeShort(((Character)object).charValue());
                                break;
			case 9: // string
				out.writeUTF(escapeString((String)object));
				break;
			case 10:
                                throw new RuntimeException(StringTable.get(21));
			case 11:
                                // vector: element type id, then end marker
                                i++;
                                int elementType = ((Integer)typeFields.elementAt(i)).intValue();
                                String elementTypeName = (String)names.elementAt(elementType);
                                
                                Vector v = (Vector)((DataRecord)object).lookup(elementTypeName);
                                
                                if(v != null) {
                                        for(int j = 0; j < v.size(); j++) {
                                                out.writeByte(11);
                                                writeField(v.elementAt(j), elementType, out);
                                        }
                                }
                                
                                out.writeByte(12);
                                
                                i++;
                                
                                break;
                        case 12:
                                throw new Error(StringTable.get(53));
			default:
                                // A missing child reaches here as null and fails on the first
                                // primitive cast below.
                                writeField(((DataRecord)object).lookup(names.elementAt(type)),
                                        type, out);
                                
                                break;
			}
		}
	}

        /**
         * Builds a map from each list entry's first named string to its second; Hashtable rejects
         * null keys or values.
         */
        public Hashtable buildMap(DataRecord r) {
                Hashtable ht = new Hashtable();
                
                Vector v = r.getList(StringTable.get(1));
                
                for(int i = 0; i < v.size(); ++i) {
                        DataRecord dr = (DataRecord)v.elementAt(i);
                        ht.put(dr.getString(StringTable.get(11)), dr.getString(StringTable.get(15)));
                }
                
                return ht;
        }
        
        public String getTypeNameAt() {
                return (String)names.elementAt(getTypeId());
        }
}
