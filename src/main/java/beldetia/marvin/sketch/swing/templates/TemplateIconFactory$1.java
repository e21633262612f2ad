package beldetia.marvin.sketch.swing.templates;

// synthetic class
class TemplateIconFactory$1 {

}
