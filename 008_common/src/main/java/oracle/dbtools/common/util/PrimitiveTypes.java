/*
 * Converts strings, numbers, dates and booleans into a requested target class, and maps type names
 * to classes. Each public valueOf overload first rejects null for primitive targets, returns the
 * input unchanged when it already fits the target, and otherwise sends it to a helper chosen by
 * source and target type. It ends in cast, which turns any null result from non-null input into an
 * IllegalArgumentException. The Object overload picks one of the typed overloads from the runtime
 * class of its input. ArithmeticException from exact conversions is rethrown wrapped in
 * IllegalArgumentException.
 */
package oracle.dbtools.common.util;

import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public final class PrimitiveTypes {

	private PrimitiveTypes() {

	}

	/**
	 * Strips at most one prefix, then matches the simple name, mapping primitive keywords to
	 * wrapper classes. For example, "java.sql.Timestamp" gives Timestamp.class and "long" gives
	 * Long.class. Any other name throws IllegalArgumentException, and null throws
	 * NullPointerException.
	 */
	public static Class<?> classOf(String text) {
		if (text == null) {
			throw new NullPointerException("primitiveType must not be null");
		}
		Class<?> primitiveType = null;

		// Only the first matching prefix is removed, so a name such as "java.util.Date" keeps its
		// package and is rejected below.
		if (text.startsWith("java.lang.")) {
			text = text.substring("java.lang.".length());
		} else if (text.startsWith("java.math.")) {
			text = text.substring("java.math.".length());
		} else if (text.startsWith("java.sql.")) {
			text = text.substring("java.sql.".length());
		}

		if ("String".equals(text)) {
			primitiveType = String.class;
		} else if ("Integer".equals(text) || "int".equals(text)) {
			primitiveType = Integer.class;
		} else if ("Long".equals(text) || "long".equals(text)) {
			primitiveType = Long.class;
		} else if ("Boolean".equals(text) || "boolean".equals(text)) {
			primitiveType = Boolean.class;
		} else if ("Double".equals(text) || "double".equals(text)) {
			primitiveType = Double.class;
		} else if ("BigInteger".equals(text)) {
			primitiveType = BigInteger.class;
		} else if ("BigDecimal".equals(text)) {
			primitiveType = BigDecimal.class;
		} else if ("Timestamp".equals(text)) {
			primitiveType = Timestamp.class;
		} else {
			throw new IllegalArgumentException(text + " is not a supported primitive datatype");
		}

		return primitiveType;
	}

	/**
	 * Returns false on null or empty text. The pattern accepts an optional leading minus, digits,
	 * an optional dot with optional digits, and an optional exponent. So "-12.5e3" and "1." pass,
	 * but ".5" and "+1" fail. Text the pattern rejects can still pass if it equals one of the
	 * Double.toString forms "Infinity", "-Infinity" or "NaN".
	 */
	public static boolean isNumeric(CharSequence text) {
		if (NullOrEmpty.nullOrEmpty(text)) {
			return false;
		}
		boolean isNumeric = NUMERIC.matcher(text).matches();
		if (!isNumeric) {
			String s = text.toString();
			isNumeric = s.equals(POSITIVE_INFINITY) || s.equals(NEGATIVE_INFINITY) || s.equals(NOT_A_NUMBER);
		}
		return isNumeric;
	}

	/**
	 * True for the primitive int, long, double, short, byte and float classes and for any Number
	 * subclass. The char and boolean classes give false.
	 */
	public static boolean isNumeric(Class<?> type) {
		return Integer.TYPE== type || Long.TYPE == type || Double.TYPE == type ||
             Number.class.isAssignableFrom(type)
             || Short.TYPE == type || Double.TYPE == type || Byte.TYPE == type || Float.TYPE == type;
	}
	
	/**
	 * Null gives false. Any other instance is tested by its exact runtime class against
	 * PRIMITIVE_TYPES.
	 */
	public static boolean isPrimitive(Object instance) {
		if (instance == null) {
			return false;
		}
		Class<?> type = instance.getClass();
		return isPrimitive(type);
	}

	/**
	 * Membership is by exact class, so int.class and subclasses of the listed classes give false.
	 */
	public static boolean isPrimitive(Class<?> type) {
		return PRIMITIVE_TYPES.contains(type);
	}
	
	public static String string(Boolean value) {
		if (value == null) {
			return null;
		}
		return value ? "true" : "false";
	}
	
	/**
	 * Boolean values take the Boolean overload; all other non-null values use their own toString.
	 */
	public static String string(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Boolean) {
			return string((Boolean) value);
		}
		return value.toString();
	}

	@SuppressWarnings("unchecked")
	public static <T> T valueOf(CharSequence text, Class<T> primitiveType) {
		literalValueMustNotBeNull(text, primitiveType);
		Object value = null;
		if (text != null) {
			// Input that already fits, such as a String asked for as CharSequence, is returned as
			// the same object.
			if (isAssignable(text, primitiveType)) {
				value = text;
			} else {
				String data = text.toString();
				if (String.class == primitiveType) {
					value = data;
				} else if (isNumeric(primitiveType)) {
					value = valueOfNumber(data, primitiveType);
				} else if (Boolean.class == primitiveType || Boolean.TYPE == primitiveType) {
					// Any text except a case-insensitive "true" becomes false and never fails.
					value = Boolean.valueOf(data);
				} else if (Timestamp.class == primitiveType) {
					// Timestamps.valueOf parses the text; its result is passed to the Timestamp
					// constructor as epoch milliseconds.
					value = new Timestamp(Timestamps.valueOf(data));
				} else if (Reader.class == primitiveType) {
					value = new StringReader(data);
				} else {
					throw new IllegalArgumentException(primitiveType + " is not a supported primitive datatype");
				}
			}
		}
		return cast(text, value, primitiveType);
	}

	/**
	 * Double targets parse directly, so "NaN" and "Infinity" are accepted. Other targets parse
	 * through BigDecimal and then convert exactly. "12.0" gives Integer 12, while "12.5" or
	 * "3000000000" raise ArithmeticException, rethrown as IllegalArgumentException. Malformed text
	 * raises NumberFormatException from the BigDecimal constructor, which is not caught here.
	 */
	private static <T> Object valueOfNumber(String data, Class<T> primitiveType) {
		Object value = null;
		
		if (Double.class == primitiveType || Double.TYPE == primitiveType) {
			value = Double.valueOf(data);
		} else {
			try {
				BigDecimal n = new BigDecimal(data);
				if (BigDecimal.class == primitiveType) {
					value = n;
				} else if (BigInteger.class == primitiveType) {
					value = n.toBigIntegerExact();
				} else if (Integer.class == primitiveType || Integer.TYPE== primitiveType) {
					value = n.intValueExact();
				} else if (Long.class == primitiveType || Long.TYPE == primitiveType) {
					value = n.longValueExact();
				}
			} catch (ArithmeticException e) {
					throw new IllegalArgumentException(e);
			}
		}
		return value;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T valueOf(Number data, Class<T> primitiveType) {
		literalValueMustNotBeNull(data, primitiveType);
		Object value = null;
		if (data != null) {
			if (isAssignable(data, primitiveType) ) {
				value = data;
			} else {
				try {
					// The target is checked before the source. BigDecimal, BigInteger and String
					// targets are handled first for any kind of Number. After that, the source
					// type decides between exact, range-checked or plain narrowing.
					if (BigDecimal.class == primitiveType) {
						value = toBigDecimal(data);
					} else if (BigInteger.class == primitiveType) {
						value = toBigInteger(data);
					} else if (String.class == primitiveType || CharSequence.class == primitiveType) {
						value = data.toString();
					} else if (data instanceof BigDecimal) {
						value = valueOfBigDecimal((BigDecimal) data, primitiveType);
					} else if (data instanceof BigInteger) {
						value = valueOfBigInteger((BigInteger) data, primitiveType);
					} else {
						// Plain narrowing applies here, so Long 300 to Byte gives 44 and Double
						// 2.7 to Integer gives 2, without any error.
						value = valueOfNumber(data, primitiveType);
					}
				} catch (ArithmeticException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
		return cast(data, value, primitiveType);
	}
	

	
	/**
	 * Uses the Number primitive accessors, which truncate or wrap without range checks. A target
	 * not listed leaves null.
	 */
	private static <T> Object valueOfNumber(Number data, Class<T> primitiveType) {
		Object value = null;
		if (Double.class == primitiveType || Double.TYPE== primitiveType) {
			value = data.doubleValue();
		} else if (Float.class == primitiveType || Float.TYPE== primitiveType) {
			value = data.floatValue();
		} else if (Integer.class == primitiveType || Integer.TYPE== primitiveType) {
			value = data.intValue();
		} else if (Long.class == primitiveType || Long.TYPE== primitiveType) {
			value = data.longValue();
		} else if (Short.class == primitiveType || Short.TYPE== primitiveType) {
			value = data.shortValue();
		} else if (Byte.class == primitiveType || Byte.TYPE== primitiveType) {
			value = data.byteValue();
		} 
		return value;
	}

	/**
	 * Double and float results may round. Integer targets use the exact accessors, so 1.5 to
	 * Integer, or 128 to Byte, throws ArithmeticException.
	 */
	private static <T> Object valueOfBigDecimal(BigDecimal data, Class<T> primitiveType) {
		Object value = null;
		if (Double.class == primitiveType|| Double.TYPE== primitiveType) {
			value = data.doubleValue();
		} else if (Float.class == primitiveType || Float.TYPE== primitiveType) {
			value = data.floatValue();
		} else if (Integer.class == primitiveType || Integer.TYPE== primitiveType) {
			value = data.intValueExact();
		} else if (Long.class == primitiveType || Long.TYPE== primitiveType) {
			value = data.longValueExact();
		} else if (Short.class == primitiveType || Short.TYPE== primitiveType) {
			value = data.shortValueExact();
		} else if (Byte.class == primitiveType || Byte.TYPE== primitiveType) {
			value = data.byteValueExact();
		}
		return value;
	}
	
	/**
	 * Each integral target is range-checked first because BigInteger's narrowing accessors
	 * silently keep only the low bits. For example, 2^31 to Integer throws instead of yielding
	 * -2147483648.
	 */
	private static <T> Object valueOfBigInteger(BigInteger data, Class<T> primitiveType) {
		Object value = null;
		if (Double.class == primitiveType || Double.TYPE == primitiveType) {
			value = data.doubleValue();
		} else if (Float.class == primitiveType || Float.TYPE == primitiveType) {
			value = data.floatValue();
		} else if (Integer.class == primitiveType || Integer.TYPE == primitiveType) {
			rangeCheck(data, MIN_INT, MAX_INT);
			value = data.intValue();
		} else if (Long.class == primitiveType || Long.TYPE == primitiveType) {
			rangeCheck(data, MIN_LONG, MAX_LONG);
			value = data.longValue();
		} else if (Short.class == primitiveType || Short.TYPE == primitiveType) {
			rangeCheck(data, MIN_SHORT, MAX_SHORT);
			value = data.shortValue();
		} else if (Byte.class == primitiveType || Byte.TYPE == primitiveType) {
			rangeCheck(data, MIN_BYTE, MAX_BYTE);
			value = data.byteValue();
		}
		return value;
	}

	private static void rangeCheck(BigInteger data, BigInteger min, BigInteger max) {
		// Both bounds are inclusive.
		if (!(data.compareTo(max) <= 0 && data.compareTo(min) >= 0)) {
			throw new IllegalArgumentException("Value falls outside range for type");
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T valueOf(Object data, Class<T> primitiveType) {
		literalValueMustNotBeNull(data, primitiveType);
		Object value = null;
		if (data != null) {
			if (isAssignable(data, primitiveType)) {
				value = data;
			} else {
				// CharSequence is tested before Number. Text is turned into a String so that the
				// CharSequence overload handles it.
				if (data instanceof CharSequence) {
					value = valueOf(data.toString(), primitiveType);
				} else if (data instanceof Number) {
					value = valueOf((Number) data, primitiveType);
				} else if (data instanceof Date) {
					value = valueOf((Date) data, primitiveType);
				} else if (data instanceof Boolean) {
					value = valueOfBoolean(data, primitiveType);
				} else {
					// Any source type other than text, Number, Date or Boolean is rejected here.
					throw new IllegalArgumentException(primitiveType + " is not a supported primitive datatype");
				}
			}
		}
		return cast(data, value, primitiveType);
	}

	@SuppressWarnings("unchecked")
	public static <T> T valueOf(Date data, Class<T> primitiveType) {
		literalValueMustNotBeNull(data, primitiveType);
		Object value = null;
		if (data != null) {
			if (isAssignable(data, primitiveType)) {
				value = data;
			} else {
				// A Long target gets epoch milliseconds, and a String or CharSequence target gets
				// Timestamps.toString of those milliseconds. Any other target leaves null, which
				// cast rejects.
				if (Long.class == primitiveType || long.class == primitiveType) {
					value = data.getTime();
				} else if (String.class == primitiveType || CharSequence.class == primitiveType) {
					value= Timestamps.toString(data.getTime());
				}
			}
		}
		return cast(data, value, primitiveType);
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T cast(Object data, Object value, Class<T> primitiveType) {
		// Null input passes through as null; primitive targets never reach this point with null
		// because of literalValueMustNotBeNull.
		if (data != null && value == null) {
			throw new IllegalArgumentException("Cannot convert from: " + data.getClass() + " to: " + primitiveType );
		}
		return (T) value;
	}

	private static <T> boolean isAssignable(Object data, Class<T> primitiveType) {
		// A primitive class is never assignable from a boxed instance, so a target of int.class
		// always goes through conversion.
		return data != null && primitiveType.isAssignableFrom(data.getClass());
	}

	private static void literalValueMustNotBeNull(Object data, Class<?> literalType) {
		// Primitive classes, char included, cannot hold null, so null input for them fails early.
		if (data == null && LITERAL_TYPES.contains(literalType)) {
			throw new IllegalArgumentException("Cannot cast a null value to: " + literalType);
		}
	}

	/**
	 * BigInteger is widened exactly and BigDecimal is returned as is. Boxed integral types go
	 * through their long value. Any other Number goes through doubleValue and BigDecimal.valueOf,
	 * which uses Double.toString. So Double 0.1 gives 0.1, but Float 0.1f gives
	 * 0.10000000149011612. NaN or infinity makes BigDecimal.valueOf throw NumberFormatException.
	 */
	private static Object toBigDecimal(Number n) {
		Object value;
		if (n instanceof BigInteger) {
			value = new BigDecimal((BigInteger) n);
		} else if (n instanceof BigDecimal){
			value = n;
		} else {
			BigDecimal maybeLong = representableAsLong(n);
			double asDouble = n.doubleValue();
			if (maybeLong == null) {
				value = BigDecimal.valueOf(asDouble);
			} else {
				value = maybeLong;
			}
		}
		return value;
	}
	
	/**
	 * Returns null for any Number that is not Long, Integer, Short or Byte, telling toBigDecimal
	 * to use the double path.
	 */
	private static BigDecimal representableAsLong(Number n) {
		if (!(n instanceof Long) && !(n instanceof Integer) && !(n instanceof Short) && !(n instanceof Byte)) {
			return null;
		}
		return BigDecimal.valueOf(n.longValue());
	}

	/**
	 * BigDecimal must have no fraction, so 1.5 raises ArithmeticException. Other numbers go
	 * through longValue, which truncates Double 2.9 to 2.
	 */
	private static Object toBigInteger(Number n) {
		Object value;
		if (n instanceof BigDecimal) {
			value = ((BigDecimal) n).toBigIntegerExact();
		} else {
			value = BigInteger.valueOf(n.longValue());
		}
		return value;
	}

	/**
	 * Only Boolean and text targets are accepted; text gets "true" or "false".
	 */
	private static <T> Object valueOfBoolean(Object data, Class<T> primitiveType) {
		Object value = null;
		if (Boolean.class == primitiveType || Boolean.TYPE == primitiveType) {
			value = data;
		} else if (String.class == primitiveType || CharSequence.class == primitiveType) {
			value = Boolean.toString(((Boolean)data).booleanValue());
		} else {
			throw new IllegalArgumentException(primitiveType + " is not a supported primitive datatype");
		}
		return value;
	}
	
	/**
	 * Primitive classes for which a null input is rejected.
	 */
	private static final List<Class<?>> LITERAL_TYPES = Arrays.asList(Long.TYPE, Double.TYPE, Boolean.TYPE,
			Integer.TYPE, Byte.TYPE, Short.TYPE,
			Float.TYPE, Character.TYPE);

	private static final BigDecimal MAX_LONG_WITHOUT_EXPONENT = new BigDecimal(Long.MAX_VALUE);

	/**
	 * Inclusive bounds used by rangeCheck when a BigInteger is narrowed to long, int, short or
	 * byte.
	 */
	private static final BigInteger MAX_LONG = BigInteger.valueOf(Long.MAX_VALUE);

	private static final BigInteger MIN_LONG = BigInteger.valueOf(Long.MIN_VALUE);

	private static final BigInteger MAX_INT = BigInteger.valueOf(Integer.MAX_VALUE);

	private static final BigInteger MIN_INT = BigInteger.valueOf(Integer.MIN_VALUE);

	private static final BigInteger MAX_SHORT = BigInteger.valueOf(Short.MAX_VALUE);

	private static final BigInteger MIN_SHORT = BigInteger.valueOf(Short.MIN_VALUE);

	private static final BigInteger MAX_BYTE = BigInteger.valueOf(Byte.MAX_VALUE);

	private static final BigInteger MIN_BYTE = BigInteger.valueOf(Byte.MIN_VALUE);
	
	private static final String NEGATIVE_INFINITY = Double.toString(Double.NEGATIVE_INFINITY);

	private static final String NOT_A_NUMBER = Double.toString(Double.NaN);

	private static final Pattern NUMERIC = Pattern.compile(
			"^-?[0-9]+(\\.?[0-9]*)?([eE][-+]?[0-9]+)?$");

	private static final String POSITIVE_INFINITY = Double.toString(Double.POSITIVE_INFINITY);

	/**
	 * Classes that isPrimitive accepts, compared by exact class.
	 */
	private static final List<Class<?>> PRIMITIVE_TYPES = Arrays.asList(String.class, Long.class, Integer.class, Boolean.class, Double.class,
														Timestamp.class, BigDecimal.class, BigInteger.class, Character.class);
	
	
}
