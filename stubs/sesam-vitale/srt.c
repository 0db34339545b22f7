/*
 * Stand-in de la bibliothèque SRT du lecteur SESAM-Vitale (libsrtlux.so), le référentiel des actes :
 * une petite table CCAM « code;libellé;prix en centimes » (clé « ccam » de la section [SRT] de
 * sesam.ini), chargée par SRT_InitLIB2. SRT_SauvegarderReferentiel garde la table modifiée dans
 * ccam.sauve à côté de sesam.ini, que les SRT_InitLIB2 suivants chargent à sa place.
 * Les zones de sortie sont allouées ici et rendues par SRT_LibererZoneMemoire.
 */
#include "lecteur.h"

#include <fnmatch.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define VERSION_SRT "1.40"

typedef struct {
	char code[16];
	char libelle[256];
	long prix;
} Acte;

/* Données connues : identifiant, groupe qui désigne l'acte, groupe de la valeur (libellé, prix) */
static const struct {
	const char *identifiant;
	int groupeActe, groupeValeur;
} donnees[] = {{"CCAM-7", 3100, 3112}, {"CCAM-37", 3102, 3117}};

static Acte *table = NULL;
static int nbActes = 0;
static int initialise = 0;

static int charger(const char *fichier, Acte **actes, int *nb)
{
	char ligne[512];
	Acte a;
	FILE *f = fopen(fichier, "r");
	if (f == NULL) return 0;
	*actes = NULL;
	*nb = 0;
	while (fgets(ligne, sizeof ligne, f) != NULL) {
		if (sscanf(ligne, "%15[^;#\n];%255[^;\n];%ld", a.code, a.libelle, &a.prix) != 3) continue;
		*actes = realloc(*actes, (*nb + 1) * sizeof a);
		(*actes)[(*nb)++] = a;
	}
	fclose(f);
	return 1;
}

static char *fichier_origine(char *fichier, size_t taille)
{
	*fichier = 0;
	ini_lire(lecteur_sesamIni(), "SRT", "ccam", fichier, taille);
	return fichier;
}

static Acte *chercher(Acte *actes, int nb, const char *code)
{
	int i;
	for (i = 0; i < nb; i++)
		if (strcmp(actes[i].code, code) == 0) return &actes[i];
	return NULL;
}

int SRT_InitLIB2(const char *sesamIni)
{
	char fichier[1024];
	lecteur_init(sesamIni);
	free(table);
	table = NULL;
	nbActes = 0;
	lecteur_chemin("ccam.sauve", fichier, sizeof fichier);
	initialise = charger(fichier, &table, &nbActes) || charger(fichier_origine(fichier, sizeof fichier), &table, &nbActes);
	return initialise ? OK : ERR_NON_INITIALISE;
}

int SRT_TermLIB(void)
{
	VERIFIER_INIT();
	free(table);
	table = NULL;
	nbActes = 0;
	initialise = 0;
	return OK;
}

void SRT_LibererZoneMemoire(void *zone)
{
	free(zone);
}

int SRT_LireVersion(void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return rendre_version("SRT", VERSION_SRT, sortie, taille);
}

int SRT_SauvegarderReferentiel(const char *commentaire)
{
	char fichier[1024];
	FILE *f;
	int i;
	VERIFIER_INIT();
	lecteur_chemin("ccam.sauve", fichier, sizeof fichier);
	if ((f = fopen(fichier, "w")) == NULL) return ERR_DONNEES;
	fprintf(f, "# %s\n", commentaire ? commentaire : "");
	for (i = 0; i < nbActes; i++) fprintf(f, "%s;%s;%ld\n", table[i].code, table[i].libelle, table[i].prix);
	fclose(f);
	return OK;
}

/* GRP_3000 : nombre d'actes trouvés puis leurs codes ; par libellé (mot contenu) ou par code (filtre) */
static int trouver(const char *critere, int parLibelle, void **sortie, unsigned int *taille)
{
	const char **champs = malloc((nbActes + 1) * sizeof *champs);
	char nombre[16], motif[64];
	Tampon t = {NULL, 0};
	int i, n = 0;
	if (critere == NULL) critere = "";
	/* un filtre sans * ni ? est un début de code */
	snprintf(motif, sizeof motif, strpbrk(critere, "*?") ? "%s" : "%s*", critere);
	for (i = 0; i < nbActes; i++)
		if (parLibelle ? strcasestr(table[i].libelle, critere) != NULL : fnmatch(motif, table[i].code, FNM_CASEFOLD) == 0)
			champs[++n] = table[i].code;
	snprintf(nombre, sizeof nombre, "%d", n);
	champs[0] = nombre;
	tampon_groupe(&t, 3000, champs, n + 1);
	free(champs);
	return rendre(&t, OK, sortie, taille);
}

/* cadreRecherche : la table CCAM est le seul cadre du stand-in */
int SRT_RechercherParMotCle(const char *motCle, int cadreRecherche, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return trouver(motCle, 1, sortie, taille);
}

int SRT_RechercherParFiltre(const char *filtre, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return trouver(filtre, 0, sortie, taille);
}

/* L'acte que désigne le groupe d'entrée de la donnée identifiant ; *d reçoit l'index de la donnée */
static int designer(const char *identifiant, const unsigned char *entree, unsigned int tailleEntree, int *d, Acte **acte)
{
	char code[16];
	Groupe g;
	for (*d = 0; *d < 2 && strcmp(donnees[*d].identifiant, identifiant ? identifiant : "") != 0; (*d)++);
	if (*d == 2 || !groupe_chercher(entree, tailleEntree, donnees[*d].groupeActe, &g) || !groupe_champ(entree, &g, 0, code, sizeof code))
		return ERR_DONNEES;
	*acte = chercher(table, nbActes, code);
	return *acte ? OK : ERR_ABSENT;
}

static void valeur_lire(const Acte *a, int d, char *valeur, size_t taille)
{
	if (d == 0) snprintf(valeur, taille, "%s", a->libelle);
	else snprintf(valeur, taille, "%ld", a->prix);
}

static void valeur_ecrire(Acte *a, int d, const char *valeur)
{
	if (d == 0) snprintf(a->libelle, sizeof a->libelle, "%s", valeur);
	else a->prix = atol(valeur);
}

int SRT_ConsulterDonnee(const char *identifiant, const char *dateReference, const unsigned char *entree, unsigned int tailleEntree,
		void **sortie, unsigned int *taille)
{
	char valeur[256];
	const char *champs[] = {valeur};
	Tampon t = {NULL, 0};
	Acte *a;
	int d, ret;
	VERIFIER_INIT();
	if ((ret = designer(identifiant, entree, tailleEntree, &d, &a)) == OK) {
		valeur_lire(a, d, valeur, sizeof valeur);
		tampon_groupe(&t, donnees[d].groupeValeur, champs, 1);
	}
	return rendre(&t, ret, sortie, taille);
}

/* L'entrée porte l'acte et sa nouvelle valeur (GRP_3112 ou GRP_3117) */
int SRT_ModifierDonnee(const char *identifiant, const char *dateReference, const unsigned char *entree, unsigned int tailleEntree)
{
	char valeur[256];
	Groupe g;
	Acte *a;
	int d, ret;
	VERIFIER_INIT();
	if ((ret = designer(identifiant, entree, tailleEntree, &d, &a)) != OK) return ret;
	if (!groupe_chercher(entree, tailleEntree, donnees[d].groupeValeur, &g) || !groupe_champ(entree, &g, 0, valeur, sizeof valeur))
		return ERR_DONNEES;
	valeur_ecrire(a, d, valeur);
	return OK;
}

/* Remet la valeur de la table d'origine */
int SRT_AnnulerModification(const char *identifiant, const unsigned char *entree, unsigned int tailleEntree)
{
	char fichier[1024], valeur[256];
	Acte *origine = NULL, *a, *o;
	int nb = 0, d, ret;
	VERIFIER_INIT();
	if ((ret = designer(identifiant, entree, tailleEntree, &d, &a)) != OK) return ret;
	charger(fichier_origine(fichier, sizeof fichier), &origine, &nb);
	if ((o = chercher(origine, nb, a->code)) != NULL) {
		valeur_lire(o, d, valeur, sizeof valeur);
		valeur_ecrire(a, d, valeur);
	}
	free(origine);
	return o ? OK : ERR_ABSENT;
}

int SRT_AppliquerRegle(const char *identifiant, const unsigned char *entree, unsigned int tailleEntree, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return rendre_entree(OK, entree, tailleEntree, sortie, taille);
}

int SRT_ControleComplet(const unsigned char *entree, unsigned int tailleEntree, void **sortie, unsigned int *taille)
{
	VERIFIER_INIT();
	return rendre_entree(OK, entree, tailleEntree, sortie, taille);
}
