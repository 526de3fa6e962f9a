/*
 * Holds fixed integer tables as static final fields: a long run of int constants whose values lie
 * between 0 and 66, and many int arrays of large id values. The class is abstract, declares no
 * methods and no instance fields, so everything is reached statically and there is no state or
 * call order to manage. The small constants match the range of positions in these arrays, so a
 * constant only has meaning together with the array it indexes, and one value may sit at different
 * positions in different arrays. Reading any array field first initialises the class, while
 * reading an int constant does not.
 */
package res;

/**
 * Attribute resource id arrays and the indices of attributes within them.
 */
public abstract class ResourceIds {

	/**
	 * Every int here is a compile-time constant, so the compiler copies its value into each
	 * caller; changing one means recompiling every class that reads it. Equal values are expected,
	 * because each constant counts positions within its own array: id_A4, id_B3, id_C6 and id_F
	 * are all 0.
	 */
	public static final int id_A0 = 4;
	public static final int id_A1 = 2;
	public static final int id_A4 = 0;
	/**
	 * The values step by one across this group (id_A5 32, id_B5 33, id_C5 34), but other members
	 * of the same suffix group break the run (id_J5, id_O5 and id_Q5 are each 0), so no value can
	 * be worked out from its neighbours.
	 */
	public static final int id_A5 = 32;
	public static final int id_A7 = 34;
	public static final int id_B0 = 5;
	public static final int id_B3 = 0;
	public static final int id_B4 = 1;
	public static final int id_B5 = 33;
	public static final int id_B7 = 35;
	public static final int id_C0 = 6;
	public static final int id_C3 = 1;
	public static final int id_C4 = 2;
	public static final int id_C5 = 34;
	public static final int id_C6 = 0;
	public static final int id_C7 = 36;
	public static final int id_D0 = 7;
	public static final int id_D3 = 2;
	public static final int id_D4 = 3;
	public static final int id_D6 = 1;
	public static final int id_D7 = 37;
	public static final int id_E0 = 8;
	public static final int id_E3 = 3;
	public static final int id_E4 = 4;
	public static final int id_E6 = 2;
	public static final int id_E7 = 38;
	/**
	 * From id_F at 0 to id_Q at 11 the values rise by one, then id_U drops back to 0, so the
	 * single-letter constants form more than one count.
	 */
	public static final int id_F = 0;
	public static final int id_F0 = 9;
	public static final int id_F3 = 4;
	public static final int id_F6 = 3;
	public static final int id_F7 = 39;
	public static final int id_G = 1;
	/**
	 * From id_A0 at 4 up to id_Z0 at 29 the values rise by one per letter, and the count goes on
	 * into id_a1 at 30 and id_b1 at 31.
	 */
	public static final int id_G0 = 10;
	public static final int id_G3 = 5;
	public static final int id_G4 = 0;
	public static final int id_G6 = 4;
	public static final int id_G7 = 40;
	public static final int id_H = 2;
	public static final int id_H0 = 11;
	public static final int id_H3 = 6;
	public static final int id_H4 = 1;
	public static final int id_H6 = 5;
	public static final int id_H7 = 41;
	public static final int id_I = 3;
	public static final int id_I0 = 12;
	public static final int id_I3 = 7;
	public static final int id_I4 = 2;
	public static final int id_I6 = 6;
	public static final int id_I7 = 42;
	public static final int id_J = 4;
	public static final int id_J0 = 13;
	public static final int id_J3 = 8;
	public static final int id_J4 = 3;
	public static final int id_J5 = 0;
	public static final int id_J6 = 7;
	public static final int id_J7 = 43;
	public static final int id_K = 5;
	public static final int id_K0 = 14;
	public static final int id_K3 = 9;
	public static final int id_K4 = 4;
	public static final int id_K6 = 8;
	public static final int id_K7 = 44;
	public static final int id_L = 6;
	public static final int id_L0 = 15;
	public static final int id_L4 = 5;
	public static final int id_L6 = 9;
	public static final int id_L7 = 45;
	public static final int id_M = 7;
	public static final int id_M0 = 16;
	public static final int id_M2 = 0;
	public static final int id_M4 = 6;
	public static final int id_M6 = 10;
	public static final int id_M7 = 46;
	public static final int id_N = 8;
	public static final int id_N0 = 17;
	public static final int id_N2 = 1;
	public static final int id_N3 = 0;
	public static final int id_N4 = 7;
	public static final int id_N6 = 12;
	public static final int id_N7 = 47;
	public static final int id_O = 9;
	public static final int id_O0 = 18;
	public static final int id_O2 = 2;
	public static final int id_O3 = 1;
	public static final int id_O4 = 8;
	public static final int id_O5 = 0;
	public static final int id_O6 = 14;
	public static final int id_O7 = 48;
	public static final int id_P = 10;
	public static final int id_P0 = 19;
	public static final int id_P2 = 3;
	public static final int id_P3 = 2;
	public static final int id_P4 = 9;
	public static final int id_P7 = 49;
	public static final int id_Q = 11;
	public static final int id_Q0 = 20;
	public static final int id_Q1 = 0;
	public static final int id_Q2 = 4;
	public static final int id_Q3 = 3;
	public static final int id_Q4 = 10;
	public static final int id_Q5 = 0;
	public static final int id_Q6 = 0;
	public static final int id_Q7 = 50;
	public static final int id_R0 = 21;
	public static final int id_R1 = 1;
	public static final int id_R2 = 5;
	public static final int id_R3 = 4;
	public static final int id_R4 = 11;
	public static final int id_R7 = 51;
	public static final int id_S0 = 22;
	public static final int id_S3 = 6;
	public static final int id_S4 = 12;
	public static final int id_S6 = 0;
	public static final int id_S7 = 52;
	public static final int id_T0 = 23;
	public static final int id_T1 = 0;
	public static final int id_T2 = 0;
	public static final int id_T3 = 7;
	public static final int id_T4 = 13;
	public static final int id_T5 = 0;
	public static final int id_T6 = 1;
	public static final int id_T7 = 53;
	public static final int id_U = 0;
	public static final int id_U0 = 24;
	public static final int id_U1 = 1;
	public static final int id_U2 = 1;
	public static final int id_U3 = 8;
	public static final int id_U5 = 1;
	public static final int id_U6 = 2;
	public static final int id_U7 = 54;
	public static final int id_V = 1;
	public static final int id_V0 = 25;
	public static final int id_V1 = 2;
	public static final int id_V2 = 2;
	public static final int id_V3 = 9;
	public static final int id_V5 = 2;
	public static final int id_V6 = 3;
	public static final int id_V7 = 55;
	public static final int id_W0 = 26;
	public static final int id_W1 = 3;
	public static final int id_W2 = 3;
	public static final int id_W3 = 10;
	public static final int id_W4 = 0;
	public static final int id_W5 = 3;
	public static final int id_W6 = 4;
	public static final int id_W7 = 56;
	public static final int id_X = 0;
	public static final int id_X0 = 27;
	public static final int id_X1 = 4;
	public static final int id_X2 = 4;
	public static final int id_X4 = 1;
	public static final int id_X5 = 4;
	public static final int id_X6 = 5;
	/**
	 * id_W7 is 56 and id_X7 is 59, so this run skips 57 and 58, and a position there has no
	 * constant of its own.
	 */
	public static final int id_X7 = 59;
	public static final int id_Y = 1;
	public static final int id_Y0 = 28;
	public static final int id_Y1 = 5;
	public static final int id_Y2 = 5;
	public static final int id_Y4 = 2;
	public static final int id_Y5 = 5;
	public static final int id_Y6 = 6;
	public static final int id_Y7 = 60;
	public static final int id_Z = 2;
	public static final int id_Z0 = 29;
	public static final int id_Z1 = 6;
	public static final int id_Z2 = 6;
	public static final int id_Z4 = 3;
	public static final int id_Z5 = 6;
	public static final int id_Z6 = 7;
	public static final int id_Z7 = 61;
	public static final int id_a0 = 3;
	public static final int id_a1 = 30;
	public static final int id_a2 = 7;
	public static final int id_a3 = 7;
	public static final int id_a4 = 0;
	public static final int id_a5 = 4;
	public static final int id_a6 = 7;
	public static final int id_a7 = 8;
	/**
	 * id_a8 through id_e8 take 62 to 66; id_e8 at 66 is the largest constant in the class and is
	 * only a valid position in an array of at least 67 entries, such as arr_D with 127, never
	 * arr_a with 29.
	 */
	public static final int id_a8 = 62;
	public static final int id_b0 = 4;
	public static final int id_b1 = 31;
	public static final int id_b2 = 8;
	public static final int id_b3 = 8;
	public static final int id_b4 = 1;
	public static final int id_b5 = 5;
	public static final int id_b6 = 8;
	public static final int id_b7 = 9;
	public static final int id_b8 = 63;
	public static final int id_c0 = 5;
	public static final int id_c1 = 32;
	public static final int id_c2 = 9;
	public static final int id_c3 = 9;
	public static final int id_c5 = 6;
	public static final int id_c6 = 9;
	public static final int id_c7 = 10;
	public static final int id_c8 = 64;
	public static final int id_d0 = 6;
	public static final int id_d1 = 33;
	public static final int id_d2 = 10;
	public static final int id_d3 = 10;
	public static final int id_d4 = 0;
	public static final int id_d5 = 7;
	public static final int id_d7 = 11;
	public static final int id_d8 = 65;
	public static final int id_e0 = 7;
	public static final int id_e1 = 34;
	public static final int id_e2 = 11;
	public static final int id_e3 = 11;
	public static final int id_e4 = 1;
	public static final int id_e5 = 8;
	public static final int id_e7 = 12;
	public static final int id_e8 = 66;
	public static final int id_f0 = 8;
	public static final int id_f1 = 35;
	public static final int id_f2 = 12;
	public static final int id_f3 = 12;
	public static final int id_f5 = 9;
	public static final int id_f7 = 13;
	public static final int id_g0 = 9;
	public static final int id_g1 = 36;
	public static final int id_g2 = 15;
	public static final int id_g3 = 13;
	public static final int id_g5 = 10;
	public static final int id_g7 = 14;
	/**
	 * id_g8, id_h8 and id_i8 restart at 0, 1 and 2 even though id_e8 is 66.
	 */
	public static final int id_g8 = 0;
	public static final int id_h0 = 10;
	public static final int id_h1 = 37;
	public static final int id_h2 = 16;
	public static final int id_h3 = 14;
	public static final int id_h4 = 0;
	public static final int id_h5 = 11;
	public static final int id_h6 = 0;
	public static final int id_h7 = 15;
	public static final int id_h8 = 1;
	public static final int id_i0 = 11;
	/**
	 * id_h1 is 37 and id_i1 is 39, so the run from id_Z0 upward is not gapless and 38 has no
	 * constant in this group.
	 */
	public static final int id_i1 = 39;
	public static final int id_i3 = 15;
	public static final int id_i4 = 1;
	public static final int id_i5 = 12;
	public static final int id_i6 = 1;
	public static final int id_i7 = 16;
	public static final int id_i8 = 2;
	public static final int id_j0 = 12;
	public static final int id_j1 = 40;
	public static final int id_j2 = 0;
	public static final int id_j3 = 16;
	public static final int id_j4 = 2;
	public static final int id_j5 = 13;
	public static final int id_j6 = 2;
	public static final int id_j7 = 17;
	public static final int id_k0 = 13;
	public static final int id_k1 = 41;
	public static final int id_k3 = 19;
	public static final int id_k5 = 14;
	public static final int id_k6 = 3;
	public static final int id_k7 = 18;
	public static final int id_l = 0;
	public static final int id_l0 = 14;
	public static final int id_l2 = 0;
	public static final int id_l3 = 20;
	public static final int id_l4 = 0;
	public static final int id_l5 = 15;
	public static final int id_l6 = 4;
	public static final int id_l7 = 19;
	public static final int id_m = 1;
	public static final int id_m0 = 15;
	public static final int id_m1 = 0;
	public static final int id_m2 = 1;
	public static final int id_m3 = 21;
	public static final int id_m4 = 1;
	public static final int id_m5 = 16;
	public static final int id_m6 = 5;
	public static final int id_m7 = 20;
	public static final int id_n = 2;
	public static final int id_n0 = 16;
	public static final int id_n1 = 1;
	public static final int id_n4 = 2;
	public static final int id_n5 = 17;
	public static final int id_n6 = 6;
	public static final int id_n7 = 21;
	public static final int id_o = 3;
	public static final int id_o0 = 17;
	public static final int id_o1 = 2;
	public static final int id_o3 = 0;
	public static final int id_o5 = 18;
	public static final int id_o6 = 7;
	public static final int id_o7 = 22;
	public static final int id_p = 4;
	public static final int id_p0 = 18;
	public static final int id_p1 = 3;
	public static final int id_p3 = 1;
	public static final int id_p5 = 19;
	public static final int id_p6 = 8;
	public static final int id_p7 = 23;
	public static final int id_q = 5;
	public static final int id_q0 = 19;
	public static final int id_q1 = 4;
	public static final int id_q2 = 0;
	public static final int id_q3 = 2;
	public static final int id_q5 = 20;
	public static final int id_q6 = 9;
	public static final int id_q7 = 24;
	public static final int id_r = 6;
	public static final int id_r0 = 20;
	public static final int id_r1 = 5;
	public static final int id_r2 = 1;
	public static final int id_r5 = 21;
	public static final int id_r7 = 25;
	public static final int id_s = 7;
	public static final int id_s1 = 6;
	public static final int id_s2 = 2;
	public static final int id_s3 = 1;
	public static final int id_s5 = 22;
	public static final int id_s7 = 26;
	public static final int id_t3 = 2;
	public static final int id_t5 = 23;
	public static final int id_t7 = 27;
	public static final int id_u3 = 3;
	public static final int id_u5 = 24;
	public static final int id_u7 = 28;
	public static final int id_v = 0;
	public static final int id_v1 = 0;
	public static final int id_v3 = 4;
	public static final int id_v5 = 25;
	public static final int id_v7 = 29;
	public static final int id_w = 1;
	public static final int id_w1 = 1;
	public static final int id_w3 = 6;
	public static final int id_w5 = 26;
	public static final int id_w7 = 30;
	public static final int id_x = 2;
	public static final int id_x0 = 0;
	public static final int id_x3 = 7;
	public static final int id_x5 = 27;
	public static final int id_x7 = 31;
	public static final int id_y0 = 1;
	public static final int id_y1 = 0;
	public static final int id_y3 = 8;
	public static final int id_y5 = 30;
	public static final int id_y6 = 0;
	public static final int id_y7 = 32;
	public static final int id_z0 = 3;
	public static final int id_z1 = 1;
	public static final int id_z3 = 9;
	public static final int id_z5 = 31;
	public static final int id_z7 = 33;

	/**
	 * Twenty-nine entries in ascending order, so valid positions are 0 to 28. The final modifier
	 * fixes only the reference; any code can overwrite an element, and every reader then sees the
	 * new value, so the contents must be treated as read-only. Position 12 holds 2130968969, a
	 * value that also appears at position 3 of arr_k and position 0 of arr_N1.
	 */
	public static final int[] arr_a = { 2130968646, 2130968653, 2130968654, 2130968864, 2130968865, 2130968866, 2130968867, 2130968868,
			2130968869, 2130968907, 2130968935, 2130968936, 2130968969, 2130969092, 2130969099, 2130969105,
			2130969106, 2130969110, 2130969131, 2130969157, 2130969287, 2130969415, 2130969476, 2130969493,
			2130969494, 2130969616, 2130969620, 2130969757, 2130969771 };
	
	/**
	 * A single entry, so 0 is the only valid position and any other index throws
	 * ArrayIndexOutOfBoundsException. The value 16842931 is also at position 0 of arr_K1, arr_G2
	 * and arr_V4.
	 */
	public static final int[] arr_b = { 16842931 };
	
	/**
	 * The sole value 16843071 also opens arr_u0 and sits at position 11 of arr_F1.
	 */
	public static final int[] arr_c = { 16843071 };
	
	/**
	 * Zero length: a loop over it runs no times, and reading any position, even 0, throws
	 * ArrayIndexOutOfBoundsException. It is an empty array, not null, so taking its length is
	 * valid.
	 */
	public static final int[] arr_d = {};
	
	/**
	 * Six entries. Positions 0 and 1 hold the same values as in arr_a, but position 2 diverges:
	 * 2130968800 here against 2130968654 in arr_a.
	 */
	public static final int[] arr_e = { 2130968646, 2130968653, 2130968800, 2130969092, 2130969620, 2130969771 };
	
	public static final int[] arr_f = { 2130968997, 2130969137 };
	
	/**
	 * Eight ascending entries; the one value in the smaller range, 16842994, comes first, and the
	 * seven larger values follow.
	 */
	public static final int[] arr_g = { 16842994, 2130968711, 2130968714, 2130969276, 2130969277, 2130969411, 2130969563, 2130969569 };
	
	/**
	 * Holds the same six values, in the same order, as arr_t6, but the two fields refer to
	 * separate array objects. Writing to an element of one leaves the other unchanged, and ==
	 * between them is false while Arrays.equals is true.
	 */
	public static final int[] arr_h = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
	
	/**
	 * 16843161 sits at position 1 here, at position 0 of arr_j, and is the only entry of arr_u6.
	 */
	public static final int[] arr_i = { 16842960, 16843161 };
	
	public static final int[] arr_j = { 16843161, 16843849, 16843850, 16843851 };
	
	/**
	 * Eight entries: three in the smaller range, then five in the larger one. Position 3 holds
	 * 2130968969, the same value that arr_a keeps at position 12.
	 */
	public static final int[] arr_k = { 16842964, 16843919, 16844096, 2130968969, 2130968998, 2130969264, 2130969265, 2130969606 };
	
	/**
	 * The values are not consecutive (2130969597, 2130969598, 2130969602, 2130969603), so a
	 * position cannot be computed from a value: position 2 holds 2130969602, which is 5 above
	 * position 0, not 2.
	 */
	public static final int[] arr_t = { 2130969597, 2130969598, 2130969602, 2130969603 };
	
	/**
	 * Three values that rise by exactly one, 2130969259 to 2130969261; unlike arr_t, here the
	 * difference from the first value happens to equal the position.
	 */
	public static final int[] arr_u = { 2130969259, 2130969260, 2130969261 };
	
	/**
	 * The second zero-length array; it is a different object from arr_d, and any index into it
	 * throws.
	 */
	public static final int[] arr_y = {};
	
	public static final int[] arr_z = { 16843033, 2130969588, 2130969755, 2130969756 };
	
	/**
	 * 16843074 at position 0, followed by three consecutive values from 2130969751 to 2130969753
	 * at positions 1 to 3.
	 */
	public static final int[] arr_A = { 16843074, 2130969751, 2130969752, 2130969753 };
	
	/**
	 * Seven entries, all in the smaller range, with 16842804 first; that same value also opens
	 * arr_C, arr_w0, arr_k4, arr_f8 and arr_k8.
	 */
	public static final int[] arr_B = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
	
	/**
	 * Twenty-two ascending entries: 16842804 at position 0, then 21 larger values.
	 */
	public static final int[] arr_C = { 16842804, 2130968640, 2130968641, 2130968642, 2130968643, 2130968644, 2130968948, 2130968949,
			2130968950, 2130968951, 2130968953, 2130968954, 2130968955, 2130968956, 2130968973, 2130969030,
			2130969067, 2130969076, 2130969188, 2130969269, 2130969668, 2130969725 };
	
	/**
	 * At 127 ascending entries this is the longest table here, with positions 0 to 126; only
	 * 16842839 and 16842926 come from the smaller range.
	 */
	public static final int[] arr_D = { 16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
			2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
			2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
			2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608,
			2130968609, 2130968610, 2130968614, 2130968616, 2130968617, 2130968618, 2130968619, 2130968639,
			2130968684, 2130968703, 2130968704, 2130968705, 2130968706, 2130968707, 2130968716, 2130968717,
			2130968747, 2130968758, 2130968813, 2130968814, 2130968815, 2130968817, 2130968818, 2130968819,
			2130968820, 2130968838, 2130968840, 2130968851, 2130968879, 2130968926, 2130968931, 2130968932,
			2130968938, 2130968943, 2130968960, 2130968961, 2130968965, 2130968966, 2130968968, 2130969105,
			2130969124, 2130969272, 2130969273, 2130969274, 2130969275, 2130969278, 2130969279, 2130969280,
			2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969444, 2130969445,
			2130969446, 2130969475, 2130969477, 2130969501, 2130969503, 2130969504, 2130969505, 2130969532,
			2130969535, 2130969537, 2130969538, 2130969580, 2130969581, 2130969632, 2130969691, 2130969693,
			2130969694, 2130969695, 2130969697, 2130969698, 2130969699, 2130969700, 2130969712, 2130969713,
			2130969774, 2130969775, 2130969777, 2130969778, 2130969816, 2130969832, 2130969833, 2130969834,
			2130969835, 2130969836, 2130969837, 2130969838, 2130969839, 2130969840, 2130969841 };
	
	/**
	 * Twelve entries, from 2130968647 to 2130969815, in ascending order.
	 */
	public static final int[] arr_E = { 2130968647, 2130968657, 2130968658, 2130968660, 2130968661, 2130968662, 2130969107, 2130969108,
			2130969340, 2130969422, 2130969814, 2130969815 };
	
	public static final int[] arr_R = { 16843065, 2130969097, 2130969132, 2130969355, 2130969555, 2130969557, 2130969786, 2130969789,
			2130969794 };
	
	/**
	 * Sixteen entries; 2130968969 is at position 1 here, another position for the value arr_a
	 * keeps at 12.
	 */
	public static final int[] arr_S = { 2130968655, 2130968969, 2130969015, 2130969016, 2130969017, 2130969018, 2130969019, 2130969020,
			2130969021, 2130969100, 2130969349, 2130969414, 2130969437, 2130969439, 2130969440, 2130969515 };
	
	/**
	 * Two entries; 16843072 at position 0 also appears at position 1 of arr_u0 and position 12 of
	 * arr_F1.
	 */
	public static final int[] arr_T = { 16843072, 2130969151 };
	
	/**
	 * Twenty-two entries. Positions 13 to 19 hold exactly the seven values of arr_y2, so arr_y2[k]
	 * equals arr_W[k + 13]; for example, arr_y2[0] and arr_W[13] are both 2130969292. The last
	 * pair, 2130969542 and 2130969550 at positions 20 and 21, makes up the whole of arr_c4.
	 */
	public static final int[] arr_W = { 16843039, 16843040, 16843840, 2130968655, 2130968669, 2130968670, 2130968671, 2130968672,
			2130968673, 2130968675, 2130968676, 2130968677, 2130969083, 2130969292, 2130969293, 2130969294,
			2130969437, 2130969439, 2130969440, 2130969443, 2130969542, 2130969550 };
	
	public static final int[] arr_s0 = { 2130968623 };
	
	public static final int[] arr_t0 = { 2130969500, 2130969553 };
	
	/**
	 * Thirteen entries, opening with 16843071 and 16843072, the sole values of arr_c and arr_T. Of
	 * the run from 2130968870 to 2130968876 it holds only 870, 871, 873, 874 and 876.
	 */
	public static final int[] arr_u0 = { 16843071, 16843072, 2130968721, 2130968722, 2130968723, 2130968725, 2130968726, 2130968727,
			2130968870, 2130968871, 2130968873, 2130968874, 2130968876 };
	
	public static final int[] arr_v0 = { 16843016, 2130968744, 2130968745, 2130968746 };
	
	/**
	 * The first seven entries are from the smaller range, from 16842804 to 16843237, and all the
	 * rest are from the larger range, in ascending order.
	 */
	public static final int[] arr_w0 = { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968750, 2130968751,
			2130968755, 2130968756, 2130968759, 2130968760, 2130968761, 2130968763, 2130968764, 2130968765,
			2130968766, 2130968767, 2130968768, 2130968769, 2130968774, 2130968775, 2130968776, 2130968778,
			2130968793, 2130968794, 2130968795, 2130968796, 2130968797, 2130968798, 2130968799, 2130968985,
			2130969098, 2130969111, 2130969116, 2130969517, 2130969542, 2130969550, 2130969559, 2130969714,
			2130969730 };
	
	/**
	 * Seven entries; 2130969572 is at position 6 here but at position 2 of arr_n3, which shares
	 * 2130969539 and 2130969572 but not 2130969570.
	 */
	public static final int[] arr_l1 = { 2130968749, 2130968770, 2130968771, 2130968772, 2130969539, 2130969570, 2130969572 };
	
	public static final int[] arr_t1 = { 2130969133, 2130969135, 2130969136 };
	
	public static final int[] arr_u1 = { 2130968789, 2130968792 };
	
	/**
	 * 2130969323 at position 1 here is also the only value of arr_I5.
	 */
	public static final int[] arr_x1 = { 2130968790, 2130969323, 2130969540 };
	
	/**
	 * Twenty-four ascending entries, all in the larger range.
	 */
	public static final int[] arr_B1 = { 2130968804, 2130968805, 2130968806, 2130968877, 2130969000, 2130969001, 2130969002, 2130969003,
			2130969004, 2130969005, 2130969006, 2130969007, 2130969014, 2130969078, 2130969343, 2130969527,
			2130969529, 2130969607, 2130969757, 2130969759, 2130969760, 2130969767, 2130969770, 2130969773 };
	
	public static final int[] arr_C1 = { 2130969197, 2130969198 };
	
	public static final int[] arr_D1 = { 16843173, 16843551, 16844359, 2130968624, 2130969182 };
	
	/**
	 * Positions 0 and 1 match arr_M3 (16843015, 2130968708), but position 2 differs: 2130968718
	 * here against 2130968710 in arr_M3.
	 */
	public static final int[] arr_E1 = { 16843015, 2130968708, 2130968718, 2130968719 };
	
	/**
	 * Starts like arr_I1: positions 0 to 12 are equal in both, from 16842948 to 16843072. At
	 * position 13 this array has 16843551, while arr_I1 has 16843189, so constants for later
	 * positions cannot be shared between the two.
	 */
	public static final int[] arr_F1 = { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
			16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
			16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968629, 2130968630,
			2130968664, 2130968665, 2130968666, 2130968742, 2130968859, 2130968860, 2130968947, 2130969047,
			2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055,
			2130969056, 2130969057, 2130969058, 2130969059, 2130969061, 2130969062, 2130969063, 2130969064,
			2130969065, 2130969088, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204,
			2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212,
			2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220,
			2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228,
			2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236,
			2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244,
			2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253,
			2130969254, 2130969257, 2130969262, 2130969405, 2130969406, 2130969452, 2130969465, 2130969473,
			2130969495, 2130969496, 2130969497, 2130969797, 2130969799, 2130969801, 2130969821 };
	
	/**
	 * Like arr_F1, it opens with 16842948, but its second entry is already 16842965, so it lines
	 * up with arr_F1 only at position 0.
	 */
	public static final int[] arr_G1 = { 16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
			16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
			16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968664, 2130968665, 2130968666,
			2130968742, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 2130968856, 2130968859,
			2130968860, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053,
			2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969061, 2130969062,
			2130969063, 2130969064, 2130969065, 2130969088, 2130969191, 2130969199, 2130969200, 2130969201,
			2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209,
			2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217,
			2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225,
			2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233,
			2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241,
			2130969242, 2130969243, 2130969244, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250,
			2130969251, 2130969252, 2130969253, 2130969254, 2130969257, 2130969258, 2130969262 };
	
	public static final int[] arr_H1 = { 2130968862, 2130969469 };
	
	/**
	 * Near to arr_F1 but not equal: besides the extra 16843189 and 16843190 near the start, it
	 * lacks 2130969217 and 2130969240, which arr_F1 includes, so the two tables drift further
	 * apart in position after each of those points.
	 */
	public static final int[] arr_I1 = { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
			16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
			16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
			2130968629, 2130968630, 2130968664, 2130968665, 2130968666, 2130968742, 2130968855, 2130968859,
			2130968860, 2130968925, 2130968947, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051,
			2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059,
			2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969088, 2130969199, 2130969200,
			2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208,
			2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216,
			2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225,
			2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233,
			2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969241, 2130969242,
			2130969243, 2130969244, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251,
			2130969252, 2130969253, 2130969254, 2130969257, 2130969262, 2130969405, 2130969406, 2130969452,
			2130969465, 2130969473, 2130969497, 2130969799, 2130969801 };
	
	public static final int[] arr_J1 = { 2130969181, 2130969605 };
	
	/**
	 * Seven entries led by 16842931, the single value of arr_b.
	 */
	public static final int[] arr_K1 = { 16842931, 2130969194, 2130969195, 2130969196, 2130969245, 2130969255, 2130969256 };
	
	public static final int[] arr_L1 = { 2130968637, 2130968901, 2130968902, 2130968903, 2130968904, 2130968905, 2130968906, 2130968908,
			2130968909, 2130968910, 2130969351 };
	
	public static final int[] arr_M1 = { 2130968635, 2130968636, 2130968663, 2130968812, 2130968952, 2130969082, 2130969579, 2130969736 };
	
	/**
	 * A single entry, 2130968969; only position 0 is valid.
	 */
	public static final int[] arr_N1 = { 2130968969 };
	
	/**
	 * Six entries; 2130968969 is at position 1.
	 */
	public static final int[] arr_O1 = { 2130968803, 2130968969, 2130969008, 2130969098, 2130969559, 2130969564 };
	
	public static final int[] arr_P1 = { 2130968667, 2130968668 };
	
	/**
	 * Seventeen entries opening with 16842766, which also opens arr_q4, arr_e6 and arr_R6 and is
	 * at position 1 of arr_r4.
	 */
	public static final int[] arr_S1 = { 16842766, 2130968655, 2130968656, 2130968683, 2130968969, 2130968985, 2130969022, 2130969023,
			2130969098, 2130969109, 2130969342, 2130969492, 2130969517, 2130969542, 2130969550, 2130969559,
			2130969810 };
	
	/**
	 * Its one value, 2130968667, equals position 0 of arr_P1, so reading position 0 gives the same
	 * result in both, while only arr_P1 has a position 1.
	 */
	public static final int[] arr_i2 = { 2130968667 };
	
	public static final int[] arr_k2 = { 2130969168, 2130969270 };
	
	/**
	 * Seven consecutive values from 2130969068 to 2130969074.
	 */
	public static final int[] arr_n2 = { 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074 };
	
	/**
	 * Ten entries: five in the smaller range, then five in the larger.
	 */
	public static final int[] arr_o2 = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969066, 2130969075, 2130969076, 2130969077,
			2130969806 };
	
	public static final int[] arr_p2 = { 16843017, 16843264, 2130969079 };
	
	/**
	 * Three entries. arr_u2 below is this array without its middle value, so 16842961 is at
	 * position 2 here and at position 1 there.
	 */
	public static final int[] arr_t2 = { 16842755, 16842960, 16842961 };
	
	public static final int[] arr_u2 = { 16842755, 16842961 };
	
	public static final int[] arr_v2 = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
			16844049, 16844050, 16844051 };
	
	/**
	 * 16843173 also opens arr_D1 and is at position 2 of arr_z4.
	 */
	public static final int[] arr_w2 = { 16843173, 16844052 };
	
	public static final int[] arr_x2 = { 2130968628, 2130968678, 2130968702, 2130968878, 2130968898, 2130969125, 2130969126, 2130969127,
			2130969128, 2130969435, 2130969519, 2130969520, 2130969522, 2130969823 };
	
	/**
	 * These seven values repeat positions 13 to 19 of arr_W in the same order.
	 */
	public static final int[] arr_y2 = { 2130969292, 2130969293, 2130969294, 2130969437, 2130969439, 2130969440, 2130969443 };
	
	/**
	 * Nineteen entries. arr_l8 repeats its positions 1 to 11 as arr_l8's 0 to 10, then differs:
	 * arr_l8[11] is 2130969797, while this array's position 12 is 2130968900.
	 */
	public static final int[] arr_z2 = { 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
			16843560, 16843770, 16843840, 2130968900, 2130969081, 2130969405, 2130969407, 2130969797, 2130969799,
			2130969801 };
	
	/**
	 * Twenty-one entries. Positions 0 to 15 are equal to those of arr_C2; at position 16 this
	 * array holds 2130969825 and arr_C2 holds 2130969824, and from there each of its values is one
	 * higher.
	 */
	public static final int[] arr_A2 = { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
			16843840, 2130968900, 2130969081, 2130969405, 2130969407, 2130969799, 2130969801, 2130969825,
			2130969826, 2130969827, 2130969828, 2130969829 };
	
	public static final int[] arr_B2 = { 2130968900, 2130968947, 2130969081, 2130969179, 2130969407, 2130969452, 2130969454, 2130969455,
			2130969456, 2130969457, 2130969573, 2130969799 };
	
	/**
	 * Twenty-one entries; the tail runs 2130969824 to 2130969828, one below arr_A2 at each
	 * matching position from 16 on.
	 */
	public static final int[] arr_C2 = { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
			16843840, 2130968900, 2130969081, 2130969405, 2130969407, 2130969799, 2130969801, 2130969824,
			2130969825, 2130969826, 2130969827, 2130969828 };
	
	public static final int[] arr_D2 = { 2130969081, 2130969407, 2130969408, 2130969409, 2130969425, 2130969427, 2130969428, 2130969803,
			2130969804, 2130969805, 2130969818, 2130969819, 2130969820 };
	
	/**
	 * Eighty-five entries, all but the first nine in the larger range.
	 */
	public static final int[] arr_E2 = { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
			2130968664, 2130968665, 2130968666, 2130968742, 2130968859, 2130968860, 2130969088, 2130969199,
			2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207,
			2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215,
			2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223,
			2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231,
			2130969232, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240,
			2130969241, 2130969242, 2130969243, 2130969244, 2130969246, 2130969247, 2130969248, 2130969249,
			2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969257, 2130969262, 2130969341,
			2130969346, 2130969354, 2130969358 };
	
	public static final int[] arr_F2 = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968936, 2130968941, 2130969347, 2130969558 };
	
	public static final int[] arr_G2 = { 16842931, 16842996, 16842997, 16843137 };
	
	public static final int[] arr_H2 = { 2130969130, 2130969134 };
	
	public static final int[] arr_I2 = { 16843436, 16843437 };
	
	/**
	 * Four consecutive values, 2130968648 to 2130968651.
	 */
	public static final int[] arr_J2 = { 2130968648, 2130968649, 2130968650, 2130968651 };
	
	/**
	 * Six consecutive values, 2130969295 to 2130969300, at positions 0 to 5.
	 */
	public static final int[] arr_K2 = { 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300 };
	
	public static final int[] arr_L2 = { 16843296, 16843916, 2130969565, 2130969566, 2130969567, 2130969568 };
	
	/**
	 * Twenty-two entries; positions 1 to 4 hold 16843191 to 16843194, the same values that open
	 * arr_A3 at positions 0 to 3.
	 */
	public static final int[] arr_S2 = { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968655, 2130968656, 2130968886,
			2130968969, 2130969110, 2130969112, 2130969113, 2130969114, 2130969117, 2130969118, 2130969517,
			2130969542, 2130969550, 2130969608, 2130969609, 2130969772 };
	
	/**
	 * Three entries; 2130969539 and 2130969572 are also in arr_l1, at positions 4 and 6 there.
	 */
	public static final int[] arr_n3 = { 2130968748, 2130969539, 2130969572 };
	
	public static final int[] arr_r3 = { 16843277, 2130968912, 2130968913, 2130968914, 2130968915, 2130969421, 2130969502, 2130969842,
			2130969843, 2130969844 };
	
	public static final int[] arr_A3 = { 16843191, 16843192, 16843193, 16843194, 2130969149, 2130969161, 2130969162, 2130969169,
			2130969170, 2130969174 };
	
	public static final int[] arr_L3 = { 16843237, 2130968724, 2130968750, 2130968752, 2130968753, 2130968754, 2130968755, 2130969517,
			2130969542, 2130969550, 2130969599, 2130969608, 2130969609 };
	
	/**
	 * Eleven entries; it shares 16843015 and 2130968708 with arr_E1 at positions 0 and 1, and it
	 * also holds 2130968718 and 2130969811, the two values of arr_Z3.
	 */
	public static final int[] arr_M3 = { 16843015, 2130968708, 2130968710, 2130968712, 2130968713, 2130968718, 2130968741, 2130968757,
			2130968988, 2130968994, 2130969811 };
	
	public static final int[] arr_X3 = { 2130969600, 2130969601 };
	
	public static final int[] arr_Y3 = { 2130968937, 2130968939, 2130968940, 2130968942, 2130969189 };
	
	public static final int[] arr_Z3 = { 2130968718, 2130969811 };
	
	/**
	 * Two entries; the same pair also closes arr_W and several other arrays, at different
	 * positions in each.
	 */
	public static final int[] arr_c4 = { 2130969542, 2130969550 };
	
	public static final int[] arr_f4 = { 2130969739, 2130969740, 2130969741, 2130969790, 2130969791, 2130969792 };
	
	/**
	 * It differs from arr_k4 only at position 0 (16843958 here, 16842804 there); positions 1 and 2
	 * hold the same two values in both.
	 */
	public static final int[] arr_g4 = { 16843958, 16844159, 2130969269 };
	
	public static final int[] arr_k4 = { 16842804, 16844159, 2130969269 };
	
	public static final int[] arr_o4 = { 2130968791, 2130969180 };
	
	public static final int[] arr_p4 = { 2130969288, 2130969290, 2130969414, 2130969617, 2130969758 };
	
	public static final int[] arr_q4 = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
	
	public static final int[] arr_r4 = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
			16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968627, 2130968863,
			2130969117, 2130969118, 2130969423, 2130969556, 2130969780 };
	
	public static final int[] arr_s4 = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969491, 2130969610 };
	
	/**
	 * Six consecutive values, 2130969359 to 2130969364.
	 */
	public static final int[] arr_t4 = { 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364 };
	
	public static final int[] arr_u4 = { 2130968629, 2130968630, 2130968947, 2130969404, 2130969406, 2130969452, 2130969495, 2130969496,
			2130969497, 2130969799 };
	
	public static final int[] arr_v4 = { 2130969426, 2130969429 };
	
	public static final int[] arr_w4 = { 2130968633, 2130968899, 2130969191, 2130969365, 2130969405, 2130969560 };
	
	public static final int[] arr_x4 = { 2130968916, 2130969192 };
	
	/**
	 * Three consecutive values, 2130969665 to 2130969667.
	 */
	public static final int[] arr_y4 = { 2130969665, 2130969666, 2130969667 };
	
	public static final int[] arr_z4 = { 16843093, 16843097, 16843173, 2130969291, 2130969542 };
	
	public static final int[] arr_F4 = { 2130968655, 2130968969, 2130969146, 2130969147, 2130969153, 2130969154, 2130969158, 2130969159,
			2130969160, 2130969172, 2130969173, 2130969174, 2130969187, 2130969348 };
	
	public static final int[] arr_U4 = { 2130969091, 2130969156, 2130969350, 2130969437, 2130969443 };
	
	/**
	 * Thirty-five entries, opening with 16842931, the same value as arr_b.
	 */
	public static final int[] arr_V4 = { 16842931, 16842964, 16842973, 16843039, 2130968686, 2130968939, 2130968940, 2130968958,
			2130968969, 2130969091, 2130969147, 2130969150, 2130969152, 2130969153, 2130969154, 2130969155,
			2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167,
			2130969171, 2130969174, 2130969175, 2130969348, 2130969542, 2130969550, 2130969611, 2130969612,
			2130969613, 2130969614, 2130969781 };
	
	public static final int[] arr_D5 = { 2130968788, 2130969664 };
	
	public static final int[] arr_E5 = { 2130968638, 2130968944, 2130968945, 2130968946, 2130969268, 2130969337, 2130969345, 2130969410,
			2130969419, 2130969431, 2130969518, 2130969583, 2130969584, 2130969585, 2130969586, 2130969587,
			2130969782, 2130969783, 2130969784 };
	
	public static final int[] arr_F5 = { 16843126, 16843465, 2130969434 };
	
	public static final int[] arr_G5 = { 2130969596 };
	
	/**
	 * Five entries mixing the two ranges: two smaller values, then three larger ones in ascending
	 * order.
	 */
	public static final int[] arr_H5 = { 16842972, 16843551, 2130969233, 2130969405, 2130969821 };
	
	public static final int[] arr_I5 = { 2130969323 };
	
	public static final int[] arr_K5 = { 2130969356, 2130969813 };
	
	public static final int[] arr_L5 = { 2130969436, 2130969442 };
	
	/**
	 * Twelve entries; 16842948 at position 0 is the sole value of arr_q8.
	 */
	public static final int[] arr_M5 = { 16842948, 16842987, 16842993, 2130969024, 2130969025, 2130969026, 2130969027, 2130969028,
			2130969193, 2130969516, 2130969578, 2130969589 };
	
	public static final int[] arr_N5 = { 2130969140 };
	
	public static final int[] arr_P5 = { 2130968674 };
	
	public static final int[] arr_R5 = { 16842970, 16843039, 16843296, 16843364, 2130968793, 2130968854, 2130968918, 2130969084,
			2130969119, 2130969190, 2130969498, 2130969499, 2130969530, 2130969531, 2130969615, 2130969624,
			2130969822 };
	
	/**
	 * Ten entries from 2130968881 to 2130968891 that skip 2130968886, so position 5 holds
	 * 2130968887, not 2130968886.
	 */
	public static final int[] arr_S5 = { 2130968881, 2130968882, 2130968883, 2130968884, 2130968885, 2130968887, 2130968888, 2130968889,
			2130968890, 2130968891 };
	
	/**
	 * Positions 0 to 6 cover the full run 2130968870 to 2130968876, including 872 and 875, which
	 * arr_u0 leaves out.
	 */
	public static final int[] arr_d6 = { 2130968870, 2130968871, 2130968872, 2130968873, 2130968874, 2130968875, 2130968876, 2130969542,
			2130969550, 2130969608, 2130969609 };
	
	public static final int[] arr_e6 = { 16842766, 16842788, 16843078, 16843486, 16843487, 2130969089, 2130969090, 2130969183, 2130969185,
			2130969737, 2130969738, 2130969742, 2130969743, 2130969744, 2130969748, 2130969749, 2130969750,
			2130969754, 2130969786, 2130969787, 2130969788, 2130969793 };
	
	public static final int[] arr_f6 = { 2130969575, 2130969576, 2130969577 };
	
	public static final int[] arr_g6 = { 16843039, 2130968612, 2130968631, 2130968652, 2130968655, 2130968656, 2130968969, 2130969338,
			2130969542, 2130969550 };
	
	public static final int[] arr_r6 = { 16842930, 16843126, 16843131, 16843362, 2130969476 };
	
	/**
	 * 2130968861 at position 1 here opens arr_n8 at position 0.
	 */
	public static final int[] arr_s6 = { 16842960, 2130968861 };
	
	/**
	 * Same values as arr_h, but a separate array object.
	 */
	public static final int[] arr_t6 = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
	
	/**
	 * A single entry, 16843161, which is also at position 1 of arr_i.
	 */
	public static final int[] arr_u6 = { 16843161 };
	
	public static final int[] arr_v6 = { 2130968919 };
	
	public static final int[] arr_w6 = { 16843044, 16843045, 16843074, 2130969562, 2130969582, 2130969628, 2130969629, 2130969633,
			2130969745, 2130969746, 2130969747, 2130969785, 2130969795, 2130969796 };
	
	/**
	 * The only value, 2130969811, also closes arr_Z3 and arr_M3.
	 */
	public static final int[] arr_x6 = { 2130969811 };
	
	public static final int[] arr_z6 = { 16842754, 16842994, 16843087 };
	
	/**
	 * Twenty-six entries: positions 0 to 21 run from 2130969636 to 2130969657 in steps of one,
	 * then 2130969658 and 2130969660 are skipped, so position 22 is 2130969659 and position 25 is
	 * 2130969663.
	 */
	public static final int[] arr_A6 = { 2130969636, 2130969637, 2130969638, 2130969639, 2130969640, 2130969641, 2130969642, 2130969643,
			2130969644, 2130969645, 2130969646, 2130969647, 2130969648, 2130969649, 2130969650, 2130969651,
			2130969652, 2130969653, 2130969654, 2130969655, 2130969656, 2130969657, 2130969659, 2130969661,
			2130969662, 2130969663 };
	
	public static final int[] arr_B6 = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
			16843108, 16843692, 16844165, 2130969067, 2130969076, 2130969668, 2130969725 };
	
	public static final int[] arr_P6 = { 2130969720 };
	
	/**
	 * Sixty-seven entries: seven in the smaller range, then the larger range in ascending order,
	 * including the pair 2130969542 and 2130969550.
	 */
	public static final int[] arr_R6 = { 16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968691, 2130968692,
			2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968699, 2130968700,
			2130968701, 2130968892, 2130968893, 2130968894, 2130968895, 2130968896, 2130968897, 2130968977,
			2130968978, 2130968979, 2130968980, 2130968981, 2130968982, 2130968989, 2130968990, 2130968991,
			2130968992, 2130968993, 2130968995, 2130968996, 2130968999, 2130969093, 2130969094, 2130969095,
			2130969096, 2130969101, 2130969102, 2130969103, 2130969104, 2130969447, 2130969448, 2130969449,
			2130969450, 2130969451, 2130969466, 2130969467, 2130969468, 2130969488, 2130969489, 2130969490,
			2130969542, 2130969550, 2130969591, 2130969592, 2130969593, 2130969594, 2130969595, 2130969621,
			2130969622, 2130969623 };
	
	public static final int[] arr_f8 = { 16842804, 2130968983, 2130968984 };
	
	/**
	 * Thirty ascending entries that include 2130968864 to 2130968869, the same run arr_a holds at
	 * positions 3 to 8.
	 */
	public static final int[] arr_j8 = { 16842927, 16843072, 2130968709, 2130968801, 2130968802, 2130968864, 2130968865, 2130968866,
			2130968867, 2130968868, 2130968869, 2130969287, 2130969289, 2130969339, 2130969348, 2130969412,
			2130969413, 2130969476, 2130969616, 2130969618, 2130969619, 2130969757, 2130969761, 2130969762,
			2130969763, 2130969764, 2130969765, 2130969766, 2130969768, 2130969769 };
	
	public static final int[] arr_k8 = { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968655 };
	
	/**
	 * Twelve entries, equal to arr_z2 positions 1 to 11 followed by 2130969797.
	 */
	public static final int[] arr_l8 = { 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
			16843770, 16843840, 2130969797 };
	
	public static final int[] arr_m8 = { 16842960, 2130968645, 2130968857, 2130968858, 2130968963, 2130969192, 2130969402, 2130969452,
			2130969590, 2130969798, 2130969800 };
	
	public static final int[] arr_n8 = { 2130968861, 2130969511, 2130969512, 2130969513, 2130969514 };
	
	/**
	 * Five entries opening with 16842752.
	 */
	public static final int[] arr_o8 = { 16842752, 16842970, 2130969438, 2130969441, 2130969735 };
	
	public static final int[] arr_p8 = { 16842964, 2130968655, 2130968656 };
	
	/**
	 * A single value, 16842948, which also opens arr_F1, arr_G1, arr_I1, arr_E2 and arr_M5.
	 */
	public static final int[] arr_q8 = { 16842948 };
	
	/**
	 * Three entries in the smaller range: 16842960, then the consecutive pair 16842994 and
	 * 16842995.
	 */
	public static final int[] arr_r8 = { 16842960, 16842994, 16842995 };
}
