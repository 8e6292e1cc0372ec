/*
 * Generates and links a pair of one-dimensional Gaussian blur fragment programs, one sampling
 * along x and one along y, for a single chosen radius index. Each radius row pairs a centre weight
 * with tap offsets in pixels. The generated source samples the centre once and each further offset
 * on both sides. Offsets are divided by the view width or height to turn them into
 * texture-coordinate steps. The public arrays are indexed by radius and hold program handles plus
 * uniform and attribute locations for the renderer.
 */
package app.ui;

import android.opengl.GLES20;

import java.util.Locale;

/**
 * radius must be 0 to 5, matching the rows of weights and offsets; a larger value throws
 * ArrayIndexOutOfBoundsException in initPrograms.
 */
public final class GaussianBlurShaders {
    private int height;
    /**
     * Row lengths are 2, 3, 3, 4, 4 and 5. Entry 0 is the centre tap at offset 0, and each later
     * entry pairs with the weight at the same index.
     */
    private final double[][] offsets = {new double[]{0.0d, 1.3333333730697632d}, new double[]{0.0d, 1.384615421295166d, 3.230769157409668d}, new double[]{0.0d, 1.4117647409439087d, 3.2941176891326904d}, new double[]{0.0d, 1.4285714626312256d, 3.3333332538604736d, 5.238095283508301d}, new double[]{0.0d, 1.440000057220459d, 3.359999895095825d, 5.28000020980835d}, new double[]{0.0d, 1.4482758045196533d, 3.379310369491577d, 5.310344696044922d, 7.241379261016846d}};
    /**
     * Each row sums to 1 once the side taps are counted twice, so the blur keeps brightness; for
     * row 0, 0.294 + 2 × 0.353 = 1.0.
     */
    private final double[][] weights = {new double[]{0.29411765933036804d, 0.3529411852359772d}, new double[]{0.227027028799057d, 0.31621623039245605d, 0.07027027010917664d}, new double[]{0.20064856112003326d, 0.3032022714614868d, 0.09647344797849655d}, new double[]{0.17665225267410278d, 0.28103768825531006d, 0.11117973923683167d, 0.01945645548403263d}, new double[]{0.16225287318229675d, 0.2674497961997986d, 0.12258115410804749d, 0.02884262427687645d}, new double[]{0.14958243072032928d, 0.25304362177848816d, 0.1290026307106018d, 0.0373428650200367d, 0.005819667596369982d}};
    private int width;
    /**
     * Only the slot for the constructor's radius is filled in this and the following arrays; the
     * other slots stay 0.
     */
    public int[] verticalPrograms = new int[this.weights.length];
    public int[] horizontalPrograms = new int[this.weights.length];
    public int[] verticalImageUniforms = new int[this.weights.length];
    public int[] verticalPositionAttribs = new int[this.weights.length];
    public int[] verticalTexCoordAttribs = new int[this.weights.length];
    public int[] horizontalImageUniforms = new int[this.weights.length];
    public int[] horizontalPositionAttribs = new int[this.weights.length];
    public int[] horizontalTexCoordAttribs = new int[this.weights.length];

    /**
     * width and height must be set before initPrograms, because the source generators divide the
     * offsets by them. vertexShader is an already compiled handle shared by both programs, and a
     * GL context must be current.
     */
    public GaussianBlurShaders(int vertexShader, int viewWidth, int viewHeight, int radius) {
        this.width = viewWidth;
        this.height = viewHeight;
        initPrograms(vertexShader, radius);
    }

    private void initPrograms(int vertexShader, int radius) {
        // Both programs attach the same vertex shader, and the attribute names are looked up after
        // linking; glGetAttribLocation gives -1 for a name the program lacks.
        int verticalShader = ShaderHelper.compileFragmentShader(verticalShaderSource(this.weights[radius], this.offsets[radius]));
        this.verticalPrograms[radius] = ShaderHelper.linkProgram(vertexShader, verticalShader);
        this.verticalImageUniforms[radius] = GLES20.glGetUniformLocation(this.verticalPrograms[radius], "u_Image");
        this.verticalPositionAttribs[radius] = GLES20.glGetAttribLocation(this.verticalPrograms[radius], "a_Position");
        this.verticalTexCoordAttribs[radius] = GLES20.glGetAttribLocation(this.verticalPrograms[radius], "a_TextureCoordinates");
        int horizontalShader = ShaderHelper.compileFragmentShader(horizontalShaderSource(this.weights[radius], this.offsets[radius]));
        this.horizontalPrograms[radius] = ShaderHelper.linkProgram(vertexShader, horizontalShader);
        this.horizontalImageUniforms[radius] = GLES20.glGetUniformLocation(this.horizontalPrograms[radius], "u_Image");
        this.horizontalPositionAttribs[radius] = GLES20.glGetAttribLocation(this.horizontalPrograms[radius], "a_Position");
        this.horizontalTexCoordAttribs[radius] = GLES20.glGetAttribLocation(this.horizontalPrograms[radius], "a_TextureCoordinates");
    }

    /**
     * Locale.US keeps '.' as the decimal separator, since a comma would not parse as GLSL, and
     * sixteen digits carry the double into the literal.
     */
    private String formatFloat(double value) {
        return String.format(Locale.US, "%.16f", value);
    }

    /**
     * Example: radius 0 with width 400 adds taps at ±1.3333/400 ≈ ±0.00333 in u, each weighted
     * 0.3529, around the centre weighted 0.2941.
     */
    private String horizontalShaderSource(double[] weights, double[] offsets) {
        String source = ("precision highp float;\n\nuniform sampler2D u_Image;\nvarying vec2 v_UV;\n\nvoid main()\n{\n    vec4 color = texture2D(u_Image, v_UV) * " + formatFloat(weights[0]) + ";\n") + "\n";
        for (int i = 1; i < weights.length; i++) {
            double offset = offsets[i] / this.width;
            source = ((source + "    color += texture2D(u_Image, v_UV + vec2(" + formatFloat(offset) + ", 0.0)) * " + formatFloat(weights[i]) + ";\n") + "    color += texture2D(u_Image, v_UV - vec2(" + formatFloat(offset) + ", 0.0)) * " + formatFloat(weights[i]) + ";\n") + "\n";
        }
        // Alpha is forced to 1.0, so the blurred output is opaque.
        return source + "    gl_FragColor = vec4(color.rgb, 1.0);\n}";
    }

    /**
     * Same layout as the horizontal pass, but offsets are divided by height and applied to the v
     * coordinate.
     */
    private String verticalShaderSource(double[] weights, double[] offsets) {
        String source = "precision highp float;\n\nuniform sampler2D u_Image;\nvarying vec2 v_UV;\nvoid main()\n{\n    vec4 color = texture2D(u_Image, v_UV) * " + formatFloat(weights[0]) + ";\n";
        for (int i = 1; i < weights.length; i++) {
            double offset = offsets[i] / this.height;
            source = (source + "    color += texture2D(u_Image, v_UV + vec2(0.0, " + formatFloat(offset) + ")) * " + formatFloat(weights[i]) + ";\n") + "    color += texture2D(u_Image, v_UV - vec2(0.0, " + formatFloat(offset) + ")) * " + formatFloat(weights[i]) + ";\n";
        }
        return source + "\n    gl_FragColor = vec4(color.rgb, 1.0);\n}";
    }
}
